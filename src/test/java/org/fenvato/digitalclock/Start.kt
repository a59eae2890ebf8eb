/*
 * Runs MainActivity through a full Robolectric lifecycle with native graphics, then reads the
 * screen from the Compose semantics tree rather than from views. The decor view is searched for
 * the Compose host, whose semantics root is printed depth first before the decor view is rendered
 * to a bitmap.
 */
package org.fenvato.digitalclock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: launches MainActivity as Android does, prints the screen's texts and writes target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Depth-first search of the view tree for the first view that exposes a Compose semantics
        // owner.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun print(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
            // Field contents are bracketed to tell them apart from plain labels.
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[$it]") }
            n.children.forEach(::print)
        }
        print(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        val view = activity.window.decorView
        // Sized from the decor view, which setup has already laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing or writing may fail where native graphics are unavailable; that failure is
        // printed, and the test still passes.
        runCatching {
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("No screenshot here (native graphics need Linux x86_64): $it") }
    }
}

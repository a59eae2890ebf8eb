/*
 * Writes a snapshot string to a chosen document URI on the IO dispatcher and reports the result
 * through shared Compose state.
 */
package org.fenvato.digitalclock

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportBackup(
    activity: MainActivity,
    uri: Uri,
    snapshot: String,
    snapshotFile: File?,
    backupStatus: MutableState<String>,
    backupBusy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            writeSnapshot(activity, uri, snapshot)
        }
        // The snapshot file is deleted only after the write succeeds; a null file is skipped.
        snapshotFile?.delete()
        backupStatus.value = "exported"
    } catch (expected: CancellationException) {
        // Rethrowing keeps cancellation from being reported as a failed backup.
        throw expected
    } catch (_: Exception) {
        backupStatus.value = "backupFailed"
    } finally {
        // Busy is cleared on success, failure and cancellation alike.
        backupBusy.value = false
    }
}

private fun writeSnapshot(
    activity: MainActivity,
    uri: Uri,
    snapshot: String
) {
    // "wt" truncates any existing content before writing
    activity.contentResolver.openOutputStream(uri, "wt")?.use { output ->
        output.write(snapshot.toByteArray(Charsets.UTF_8))
    } ?: error("No output stream")
}

/*
 * Reads a backup document on the IO dispatcher, bounds its size, decodes it as strict UTF-8, and
 * parses it. It then stores the result as the pending backup in shared Compose state.
 */
package org.fenvato.digitalclock

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBackup(
    activity: MainActivity,
    uri: Uri,
    pendingBackup: MutableState<ClockBackup?>,
    backupStatus: MutableState<String>,
    backupBusy: MutableState<Boolean>
) {
    try {
        val backup = withContext(Dispatchers.IO) {
            readClockBackup(activity, uri)
        }
        // Clearing the status hides any earlier error once a backup parses.
        pendingBackup.value = backup
        backupStatus.value = ""
    } catch (expected: CancellationException) {
        throw expected
    } catch (_: Exception) {
        // Any read, size, decode or parse failure maps to this one status value.
        backupStatus.value = "invalidBackup"
    } finally {
        backupBusy.value = false
    }
}

private fun readClockBackup(activity: MainActivity, uri: Uri): ClockBackup {
    val bytes = activity.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // The limit is checked before each chunk is appended. A 524288-byte file passes, and
            // one more byte makes require throw IllegalArgumentException.
            val read = input.read(buffer)
            if (read < 0) break
            // Backups larger than 512 KiB are rejected
            require(output.size() + read <= 524288)
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("No input stream")
    // This decoder throws on invalid UTF-8 instead of substituting replacement characters.
    val json = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    return parseClockBackup(json)
}

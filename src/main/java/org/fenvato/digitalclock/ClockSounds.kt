/*
 * Keeps one user-chosen sound per ClockSoundKind as a private copy in no-backup storage. Shared
 * preferences record the copy's file name, its title and the source URI under keys prefixed with
 * kind.key. save copies from a content URI within a size limit and checks that the copy is
 * playable. It then commits the new keys and only afterwards deletes the previous copy. reset
 * clears the keys before deleting. setSource feeds a player either from the copy or, when there is
 * none, from the system default alarm URI.
 */
package org.fenvato.digitalclock

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import java.io.File
import java.util.UUID

object ClockSounds {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("clock_sound_settings", Context.MODE_PRIVATE)
    private fun directory(c: Context) = File(c.noBackupFilesDir, "clock-sounds")

    private fun selectedFile(c: Context, kind: ClockSoundKind): File? {
        val name = prefs(c).getString("${kind.key}_file", null) ?: return null
        // Only accept file names this class generated itself.
        if (!name.matches(Regex("${kind.key}-[0-9a-f-]{36}\\.audio"))) return null
        // A missing or zero-length file counts as no selection, so title and setSource fall back
        // to the default.
        return File(directory(c), name).takeIf { it.isFile && it.length() > 0 }
    }

    /**
     * With a valid copy, the stored title is used, or the "choose" text if no title was stored;
     * without a copy, the "default" text is used.
     */
    fun title(c: Context, kind: ClockSoundKind): String = if (selectedFile(c, kind) != null) prefs(c).getString("${kind.key}_title", null) ?: soundText(c, "choose") else soundText(c, "default")

    fun existingUri(c: Context, kind: ClockSoundKind): Uri {
        val saved = prefs(c).getString("${kind.key}_uri", null)?.let(Uri::parse)
        if (saved != null) return saved
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }

    fun reset(c: Context, kind: ClockSoundKind) {
        val previous = selectedFile(c, kind)
        // The keys are removed and committed synchronously before the file is deleted, so the
        // preferences never point at a file that has already been removed.
        check(prefs(c).edit().remove("${kind.key}_file").remove("${kind.key}_title").remove("${kind.key}_uri").commit())
        previous?.delete()
    }

    fun save(c: Context, kind: ClockSoundKind, uri: Uri) {
        // Choosing the system default keeps no copy and simply clears the selection.
        if (RingtoneManager.isDefault(uri)) return reset(c, kind)
        val directory = directory(c).also { if (!it.isDirectory) check(it.mkdirs()) }
        // The random UUID string is 36 hex digits and hyphens, so the name matches the pattern
        // selectedFile accepts.
        val target = File(directory, "${kind.key}-${UUID.randomUUID()}.audio")
        try {
            c.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(16_384)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. The check runs before
                        // each write, so oversized input throws and the catch deletes the partial
                        // file.
                        require(total <= 20L * 1024L * 1024L) { "Sound too large" }
                        output.write(buffer, 0, read)
                    }
                    // The bytes are flushed to storage before the file can be validated and
                    // registered.
                    output.fd.sync()
                }
            } ?: error("No sound stream")
            check(target.length() > 0)
            // Make sure the copied file is playable before it is selected.
            val candidate = MediaPlayer()
            try {
                target.inputStream().use { candidate.setDataSource(it.fd) }
                candidate.prepare()
                // A file that fails to prepare or reports no positive duration throws here, so it
                // is never selected.
                check(candidate.duration > 0)
            } finally {
                candidate.release()
            }
            // A failure in the title lookup, or a null title, falls back to the "choose" text; a
            // title that is found is cut to 160 characters.
            val metadata = runCatching {
                val ringtone = RingtoneManager.getRingtone(c, uri)
                try {
                    ringtone?.getTitle(c)
                } finally {
                    ringtone?.stop()
                }
            }.getOrNull()?.take(160) ?: soundText(c, "choose")
            // The previous file must be read before the commit, because after the commit
            // selectedFile would return the new one.
            val previous = selectedFile(c, kind)
            check(prefs(c).edit().putString("${kind.key}_file", target.name).putString("${kind.key}_title", metadata).putString("${kind.key}_uri", uri.toString()).commit())
            previous?.delete()
        } catch (e: Exception) {
            target.delete()
            throw e
        }
    }

    fun setSource(player: MediaPlayer, c: Context, kind: ClockSoundKind) {
        val selected = selectedFile(c, kind)
        // The stream is closed once setDataSource has taken the descriptor.
        if (selected != null) return selected.inputStream().use { player.setDataSource(it.fd) }
        player.setDataSource(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
    }
}

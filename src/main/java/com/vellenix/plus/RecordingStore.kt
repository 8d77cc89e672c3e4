/*
 * Keeps recording state in one private SharedPreferences file. It holds a chosen folder tree Uri,
 * a single active recording spread over several keys, and the saved recording list stored as one
 * JSON array string. setActiveRecording starts the active recording. setActiveStatus or
 * touchActiveRecording keep it alive by refreshing its heartbeat, and clearActiveRecording ends
 * it. isRecording also clears it once the heartbeat is older than two minutes. The list is always
 * read and rewritten whole by listRecordings and saveRecordings, so addRecording and
 * removeRecording are read-modify-write steps.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object RecordingStore {

    private const val PREFS = "recording_store"
    private const val KEY_DRIVE_TREE_URI = "drive_tree_uri"
    private const val KEY_ACTIVE_ID = "active_id"
    private const val KEY_ACTIVE_NAME = "active_name"
    private const val KEY_ACTIVE_URI = "active_uri"
    private const val KEY_ACTIVE_STARTED_AT = "active_started_at"
    private const val KEY_ACTIVE_HEARTBEAT_AT = "active_heartbeat_at"
    private const val KEY_ACTIVE_STATUS = "active_status"
    private const val KEY_RECORDINGS_JSON = "recordings_json"
    /**
     * Heartbeat age, two minutes, beyond which isRecording treats the active recording as
     * abandoned.
     */
    private const val ACTIVE_STALE_MS = 2L * 60L * 1000L

    /**
     * One saved recording as stored in the JSON list; the defaults match what listRecordings fills
     * in for missing keys.
     */
    data class RecordingEntry(
        val id: String,
        val channelName: String,
        val fileName: String,
        val uri: String,
        val createdAt: Long,
        val sizeBytes: Long,
        val mimeType: String = "video/mp2t",
        val status: String = "done"
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An empty string means no folder has been stored.
     */
    fun getDriveTreeUri(context: Context): String =
        prefs(context).getString(KEY_DRIVE_TREE_URI, "").orEmpty()

    fun setDriveTreeUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_DRIVE_TREE_URI, uri).apply()
    }

    /**
     * Replaces any earlier active recording as a whole and stamps start and heartbeat with the
     * same time; commit writes synchronously, so the values are on disk before the call returns.
     */
    fun setActiveRecording(
        context: Context,
        id: String,
        channelName: String,
        uri: String,
        status: String = "recording"
    ) {
        val now = System.currentTimeMillis()
        prefs(context).edit()
            .putString(KEY_ACTIVE_ID, id)
            .putString(KEY_ACTIVE_NAME, channelName)
            .putString(KEY_ACTIVE_URI, uri)
            .putString(KEY_ACTIVE_STATUS, status)
            .putLong(KEY_ACTIVE_STARTED_AT, now)
            .putLong(KEY_ACTIVE_HEARTBEAT_AT, now)
            .commit()
    }

    /**
     * Writes the status and refreshes the heartbeat even when no active id is set, unlike
     * touchActiveRecording.
     */
    fun setActiveStatus(context: Context, status: String) {
        prefs(context).edit()
            .putString(KEY_ACTIVE_STATUS, status)
            .putLong(KEY_ACTIVE_HEARTBEAT_AT, System.currentTimeMillis())
            .commit()
    }

    /**
     * Does nothing without an active id; it uses apply, so the disk write finishes in the
     * background.
     */
    fun touchActiveRecording(context: Context) {
        val activeId = prefs(context).getString(KEY_ACTIVE_ID, "").orEmpty()
        if (activeId.isBlank()) return
        prefs(context).edit()
            .putLong(KEY_ACTIVE_HEARTBEAT_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes every active key, so isRecording returns false and the getters below fall back to
     * empty strings.
     */
    fun clearActiveRecording(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACTIVE_ID)
            .remove(KEY_ACTIVE_NAME)
            .remove(KEY_ACTIVE_URI)
            .remove(KEY_ACTIVE_STATUS)
            .remove(KEY_ACTIVE_STARTED_AT)
            .remove(KEY_ACTIVE_HEARTBEAT_AT)
            .commit()
    }

    /**
     * These getters return an empty string, never null, when the key is absent.
     */
    fun getActiveRecordingId(context: Context): String =
        prefs(context).getString(KEY_ACTIVE_ID, "").orEmpty()

    fun getActiveRecordingName(context: Context): String =
        prefs(context).getString(KEY_ACTIVE_NAME, "").orEmpty()

    fun getActiveRecordingUri(context: Context): String =
        prefs(context).getString(KEY_ACTIVE_URI, "").orEmpty()

    fun getActiveStatus(context: Context): String =
        prefs(context).getString(KEY_ACTIVE_STATUS, "").orEmpty()

    /**
     * Not a pure read: a stale heartbeat clears all active keys as a side effect.
     */
    fun isRecording(context: Context): Boolean {
        val prefs = prefs(context)
        val active = prefs.getString(KEY_ACTIVE_ID, "").orEmpty()
        if (active.isBlank()) return false

        // A recording whose heartbeat has gone stale is treated as abandoned.
        val heartbeat = prefs.getLong(KEY_ACTIVE_HEARTBEAT_AT, 0L)
        // A missing heartbeat (0) never counts as stale. Example: a heartbeat written at t and
        // checked at t+150000 ms exceeds 120000, so the recording is cleared.
        if (heartbeat > 0L && System.currentTimeMillis() - heartbeat > ACTIVE_STALE_MS) {
            clearActiveRecording(context)
            return false
        }
        return true
    }

    fun addRecording(context: Context, entry: RecordingEntry) {
        val current = listRecordings(context).toMutableList()
        // Drops any entry with the same id or the same uri, so adding an item again replaces it
        // instead of duplicating it.
        current.removeAll { it.id == entry.id || it.uri == entry.uri }
        // The newest addition goes first; the list is kept in insertion order, not sorted by
        // createdAt.
        current.add(0, entry)
        saveRecordings(context, current)
    }

    fun removeRecording(
        context: Context,
        id: String? = null,
        uri: String? = null
    ) {
        // Null or blank filters are ignored, and an entry matching either the id or the uri is
        // removed; with both absent nothing goes, but the list is still rewritten.
        val current = listRecordings(context).filterNot {
            (!id.isNullOrBlank() && it.id == id) ||
                (!uri.isNullOrBlank() && it.uri == uri)
        }
        saveRecordings(context, current)
    }

    fun listRecordings(context: Context): List<RecordingEntry> {
        // The default "[]" yields an empty list when nothing has been saved yet.
        val raw = prefs(context).getString(KEY_RECORDINGS_JSON, "[]").orEmpty()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects are skipped; missing fields become empty
                    // strings or 0, apart from the two defaulted ones.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        RecordingEntry(
                            id = item.optString("id"),
                            channelName = item.optString("channelName"),
                            fileName = item.optString("fileName"),
                            uri = item.optString("uri"),
                            createdAt = item.optLong("createdAt"),
                            sizeBytes = item.optLong("sizeBytes"),
                            mimeType = item.optString("mimeType", "video/mp2t"),
                            status = item.optString("status", "done")
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Malformed JSON yields an empty list, and the next save then overwrites the stored
            // string.
            emptyList()
        }
    }

    /**
     * Writes the same keys that listRecordings reads, so a renamed key must change in both places.
     */
    private fun saveRecordings(context: Context, entries: List<RecordingEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject().apply {
                    put("id", entry.id)
                    put("channelName", entry.channelName)
                    put("fileName", entry.fileName)
                    put("uri", entry.uri)
                    put("createdAt", entry.createdAt)
                    put("sizeBytes", entry.sizeBytes)
                    put("mimeType", entry.mimeType)
                    put("status", entry.status)
                }
            )
        }
        // apply updates the in-memory preferences at once, so a following listRecordings already
        // sees the new list.
        prefs(context).edit()
            .putString(KEY_RECORDINGS_JSON, array.toString())
            .apply()
    }
}

/*
 * Stores scheduled programs as one JSON array string in private SharedPreferences. Every operation
 * rereads and parses the whole list through getSchedules. add and remove rewrite the list in full
 * through save. A program is identified by the pair channelId and startTimestamp, and the other
 * fields are ignored for matching.
 */
package com.vellenix.plus

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ScheduleManager {
    private const val PREFS_NAME = "schedule_manager_v1"
    private const val KEY_SCHEDULES = "scheduled_programs"

    /**
     * channelUrl and endTimestamp have defaults, and getSchedules reads them as an empty trimmed
     * string and 0 when they are absent.
     */
    data class ScheduledProgram(
        val channelId: Int,
        val channelName: String,
        val channelLogo: String,
        val programTitle: String,
        val startTime: String,
        val endTime: String,
        val startTimestamp: Long,
        val scheduledAt: Long,
        val channelUrl: String = "",
        val endTimestamp: Long = 0L
    )

    /**
     * Returns programs in ascending startTimestamp order. Array items that are not objects, or
     * whose startTimestamp is missing or not positive, are skipped. Any parse failure returns an
     * empty list and discards entries already collected.
     */
    fun getSchedules(context: Context): List<ScheduledProgram> {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SCHEDULES, "[]")
            .orEmpty()

        val result = ArrayList<ScheduledProgram>()
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { item ->
                    val startTimestamp = item.optLong("startTimestamp", 0L)
                    if (startTimestamp > 0L) {
                        result.add(
                            ScheduledProgram(
                                channelId = item.optInt("channelId", 0),
                                channelName = item.optString("channelName").trim(),
                                channelLogo = item.optString("channelLogo").trim(),
                                programTitle = item.optString("programTitle").trim(),
                                startTime = item.optString("startTime").trim(),
                                endTime = item.optString("endTime").trim(),
                                startTimestamp = startTimestamp,
                                scheduledAt = item.optLong("scheduledAt", 0L),
                                channelUrl = item.optString("channelUrl").trim(),
                                endTimestamp = item.optLong("endTimestamp", 0L)
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
            return emptyList()
        }

        /**
         * Read order is always by start time, whatever order save wrote.
         */
        return result.sortedBy { it.startTimestamp }
    }

    /**
     * Returns false and writes nothing when a stored entry has the same channelId and
     * startTimestamp. Otherwise it inserts the program at index 0 and saves. That front position
     * is lost on the next read, which re-sorts the list.
     */
    fun add(context: Context, program: ScheduledProgram): Boolean {
        val current = getSchedules(context).toMutableList()
        val alreadyExists = current.any {
            it.channelId == program.channelId && it.startTimestamp == program.startTimestamp
        }
        if (alreadyExists) {
            return false
        }
        current.add(0, program)
        save(context, current)
        return true
    }

    /**
     * Drops every entry matching channelId and startTimestamp and rewrites storage even when
     * nothing matched.
     */
    fun remove(context: Context, program: ScheduledProgram) {
        val current = getSchedules(context).filterNot {
            it.channelId == program.channelId && it.startTimestamp == program.startTimestamp
        }
        save(context, current)
    }

    fun isScheduled(context: Context, channelId: Int, startTimestamp: Long): Boolean {
        // A non-positive id or timestamp returns false without reading storage. Stored entries
        // never have a non-positive startTimestamp, because getSchedules filters them out.
        if (channelId <= 0 || startTimestamp <= 0L) return false
        return getSchedules(context).any {
            it.channelId == channelId && it.startTimestamp == startTimestamp
        }
    }

    /**
     * Replaces the whole stored array, using the same keys getSchedules reads. apply updates the
     * in-memory preferences at once, so a following getSchedules sees the new list.
     */
    private fun save(context: Context, values: List<ScheduledProgram>) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val array = JSONArray()
        values.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("channelId", item.channelId)
                    put("channelName", item.channelName)
                    put("channelLogo", item.channelLogo)
                    put("programTitle", item.programTitle)
                    put("startTime", item.startTime)
                    put("endTime", item.endTime)
                    put("startTimestamp", item.startTimestamp)
                    put("scheduledAt", item.scheduledAt)
                    put("channelUrl", item.channelUrl)
                    put("endTimestamp", item.endTimestamp)
                }
            )
        }
        prefs.edit()
            .putString(KEY_SCHEDULES, array.toString())
            .apply()
    }
}

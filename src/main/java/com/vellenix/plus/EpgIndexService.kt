/*
 * Rebuilds the local epg table from epg.xml in the app's files directory. The file is streamed
 * with an XML pull parser, and each programme element's channel attribute, start and stop times,
 * title and desc text are collected into variables that persist between parser events. A row is
 * written when the programme's end tag closes with a valid time range. Times are stored in
 * milliseconds, read either from numeric second attributes or from date strings through
 * parseEpgDate. The delete and all inserts run in one database transaction.
 */
package com.vellenix.plus

import android.app.IntentService
import android.content.Intent

import java.io.File
import java.io.FileInputStream
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time.
 */
class EpgIndexService : IntentService("EpgIndexService") {

    override fun onHandleIntent(intent: Intent?) {
        val xmlFile = File(filesDir, "epg.xml")
        // A missing file, or one under 5000 bytes, leaves the table unchanged.
        if (!xmlFile.exists() || xmlFile.length() < 5000L) return

        val db = IPTVDb.getInstance(this).writableDatabase
        // If parsing throws, endTransaction runs without setTransactionSuccessful, so the delete
        // is rolled back and the old rows remain; the exception still leaves onHandleIntent.
        db.beginTransaction()
        var input: FileInputStream? = null

        try {
            db.execSQL("DELETE FROM epg")
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            input = FileInputStream(xmlFile)
            parser.setInput(input, "UTF-8")

            var eventType = parser.eventType
            var channelId = ""
            var startTime = 0L
            var endTime = 0L
            var title = ""
            var desc = ""

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when(parser.name) {
                            "programme" -> {
                                // A new programme clears text from the previous one; a missing
                                // channel attribute is stored as an empty string.
                                channelId = parser.getAttributeValue(null, "channel") ?: ""
                                title = ""
                                desc = ""
                                if (parser.getAttributeValue(null, "start_timestamp") != null) {
                                    // Seconds become milliseconds: "1500" gives 1500000. A
                                    // non-numeric value gives 0, which later blocks the insert.
                                    startTime = (parser.getAttributeValue(null, "start_timestamp").toLongOrNull() ?: 0L) * 1000L
                                } else if (parser.getAttributeValue(null, "start") != null) {
                                    startTime = parseEpgDate(parser.getAttributeValue(null, "start"))
                                } else {
                                    startTime = 0L
                                }

                                if (parser.getAttributeValue(null, "stop_timestamp") != null) {
                                    endTime = (parser.getAttributeValue(null, "stop_timestamp").toLongOrNull() ?: 0L) * 1000L
                                } else if (parser.getAttributeValue(null, "stop") != null) {
                                    endTime = parseEpgDate(parser.getAttributeValue(null, "stop"))
                                } else {
                                    endTime = 0L
                                }
                            }
                            "title" -> title = parser.nextText()
                            "desc" -> desc = parser.nextText()
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Rows with a zero start or an end not after the start are skipped; after
                        // an insert, the times are reset so the next programme can't reuse them.
                        if (parser.name == "programme" && startTime > 0L && endTime > startTime) {
                            db.execSQL("INSERT INTO epg(channel_name,start_time,end_time,title,description) VALUES(?,?,?,?,?)",
                                arrayOf<Any>(channelId, startTime, endTime, title, desc)
                            )
                            title = ""
                            desc = ""
                            startTime = 0L
                            endTime = 0L
                        }
                    }
                }
                eventType = parser.next()
            }
            // The transaction is marked successful only after the whole document has been read.
            db.setTransactionSuccessful()
        } finally {
            try { input?.close() } catch (e: Exception) { }
            // Closing the stream comes first, then endTransaction commits or rolls back.
            db.endTransaction()
        }
    }

    /**
     * Reads yyyyMMddHHmmss after removing "Z" and spaces. A numeric offset after those fields is
     * applied when present; otherwise the time is read as UTC and any trailing text is not read.
     * Any failure returns 0.
     */
    private fun parseEpgDate(dateStr: String): Long {
        return try {
            val cleanDate = dateStr.replace("Z", "").replace(" ", "")
            // A length over 14 means text follows the date fields: 14 digits plus "+0200" is 19
            // chars. Parsing with a ParsePosition returns null instead of throwing on a mismatch,
            // so control falls through to the UTC format.
            if (cleanDate.length > 14) {
                SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).parse(cleanDate, ParsePosition(0))?.time?.let { return it }
            }
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.parse(cleanDate)?.time ?: 0L
        } catch (e: Exception) { 0L }
    }
}

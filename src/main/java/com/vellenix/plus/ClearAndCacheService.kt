/*
 * Empties every listed table of the IPTVDb database on a worker thread whenever an intent arrives,
 * while the table structures remain.
 */
package com.vellenix.plus

import android.app.IntentService
import android.content.Context
import android.content.Intent

class ClearAndCacheService : IntentService("ClearAndCacheService") {

    /**
     * The intent's contents are ignored, so any intent triggers the full wipe.
     */
    override fun onHandleIntent(intent: Intent?) {
        limparBanco(applicationContext)
    }

    private fun limparBanco(context: Context) {
        try {
            val db = IPTVDb.getInstance(context).writableDatabase
            // One transaction makes the deletes all-or-nothing: if any statement throws,
            // endTransaction rolls every table back.
            db.beginTransaction()
            try {
                // Apaga as linhas de todas as tabelas
                db.execSQL("DELETE FROM live")
                db.execSQL("DELETE FROM movies")
                db.execSQL("DELETE FROM series")
                db.execSQL("DELETE FROM episodes")
                db.execSQL("DELETE FROM favorites")
                db.execSQL("DELETE FROM continue_watching")
                db.execSQL("DELETE FROM epg")
                db.execSQL("DELETE FROM jogos_cache")
                db.execSQL("DELETE FROM epg_agendamentos")
                db.execSQL("DELETE FROM episodes_watched")
                
                // Reached only when every delete succeeded; without it, endTransaction would undo
                // them all.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            // Erros são ignorados
        }
    }
}

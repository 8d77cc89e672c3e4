/*
 * Exposes the account store to mobile code by forwarding every call to the shared
 * com.vellenix.plus.UserDB singleton. Saving also mirrors the account into the TV preferences
 * through SharedPanelStateBridge. The first construction in a process without the done flag
 * imports one account from the old mobile_user.db into the shared store. A SharedPreferences flag
 * makes that import run at most once per install, whatever its outcome.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.Cursor

/**
 * Forwards every call to the shared com.vellenix.plus.UserDB. Each construction first runs the
 * one-time import of the old mobile_user.db.
 */
class UserDB(context: Context) {

    private val appContext = context.applicationContext
    /**
     * All instances share one delegate from getInstance, so several UserDB wrappers read and write
     * the same data.
     */
    private val delegate = com.vellenix.plus.UserDB.getInstance(appContext)

    init {
        // The import runs before any method can be called, so get and temUsuario already see a
        // migrated account.
        migrateLegacyMobileUserIfNeeded(appContext, delegate)
    }

    fun salvar(
        mac: String,
        dns: String,
        username: String,
        password: String,
        vencimento: String,
        nome: String,
        whatsapp: String
    ) {
        // The shared store is written first and the TV mirror second, with the same seven values
        // in the same order.
        delegate.salvar(mac, dns, username, password, vencimento, nome, whatsapp)
        SharedPanelStateBridge.mirrorAccountToTvPrefs(
            appContext,
            mac,
            dns,
            username,
            password,
            vencimento,
            nome,
            whatsapp
        )
    }

    fun get(): Map<String, String>? = delegate.get()

    fun temUsuario(): Boolean = delegate.temUsuario()

    fun atualizarPerfil(nome: String, whatsapp: String) {
        delegate.atualizarPerfil(nome, whatsapp)
    }

    fun limpar() {
        delegate.limpar()
    }

    private class LegacyUserOpenHelper(context: Context) :
        SQLiteOpenHelper(context, "mobile_user.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                 CREATE TABLE IF NOT EXISTS user (
                     id INTEGER PRIMARY KEY AUTOINCREMENT,
                     mac TEXT,
                     dns TEXT,
                     username TEXT,
                     password TEXT,
                     vencimento TEXT,
                     nome_cliente TEXT,
                     whatsapp TEXT
                 )
                 """.trimIndent()
            )
        }

        /**
         * No upgrade path exists because only version 1 is ever requested.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        private const val MIGRATION_PREFS = "unified_tv_mobile_migration_v1"
        private const val MIGRATION_KEY = "legacy_mobile_user_checked"

        /**
         * The lock is on the companion object, so constructions on different threads never run the
         * import at the same time.
         */
        @Synchronized
        private fun migrateLegacyMobileUserIfNeeded(
            context: Context,
            target: com.vellenix.plus.UserDB
        ) {
            val prefs = context.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE)
            if (prefs.getBoolean(MIGRATION_KEY, false)) return
            runCatching {
                // An account already in the shared store is never overwritten by legacy data.
                if (!target.temUsuario()) {
                    val legacyFile = context.getDatabasePath("mobile_user.db")
                    // A missing or zero-length file skips the import, yet the flag below is still
                    // set.
                    if (legacyFile.isFile && legacyFile.length() > 0L) {
                        val legacyHelper = LegacyUserOpenHelper(context)
                        try {
                            // Only the first row is read; any later rows are ignored.
                            legacyHelper.readableDatabase.rawQuery(
                                "SELECT mac, dns, username, password, vencimento, nome_cliente, whatsapp FROM user LIMIT 1",
                                null
                            ).use { cursor ->
                                if (cursor.moveToFirst()) {
                                    val mac = cursor.textOrEmpty(0)
                                    val dns = cursor.textOrEmpty(1)
                                    val username = cursor.textOrEmpty(2)
                                    val password = cursor.textOrEmpty(3)
                                    val vencimento = cursor.textOrEmpty(4)
                                    val nome = cursor.textOrEmpty(5)
                                    val whatsapp = cursor.textOrEmpty(6)
                                    // A row missing dns, username or password is not imported; for
                                    // example a row with a blank password leaves the shared store
                                    // empty.
                                    if (dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()) {
                                        // This writes to the delegate directly, not through this
                                        // wrapper's salvar, so the imported account is not
                                        // mirrored to the TV preferences.
                                        target.salvar(
                                            mac,
                                            dns,
                                            username,
                                            password,
                                            vencimento,
                                            nome,
                                            whatsapp
                                        )
                                    }
                                }
                            }
                        } finally {
                            legacyHelper.close()
                        }
                    }
                }
            }
            // The flag is set after runCatching, so even a thrown error marks the import as done
            // and it is not retried.
            prefs.edit().putBoolean(MIGRATION_KEY, true).apply()
        }

        /**
         * SQL NULL and null strings both become "", which the blank checks above then reject.
         */
        private fun Cursor.textOrEmpty(index: Int): String =
            if (isNull(index)) "" else getString(index).orEmpty()
    }
}

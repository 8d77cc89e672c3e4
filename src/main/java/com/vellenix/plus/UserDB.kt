/*
 * Stores a single saved user record in a local SQLite table and keeps that table's columns in line
 * with a fixed list. A fresh database is created complete, while an existing or upgraded one is
 * checked once per instance and missing columns are added. salvar replaces the stored row, get and
 * temUsuario read it, and atualizarPerfil and limpar change or clear it. All of them share the one
 * instance handed out by getInstance.
 */
package com.vellenix.plus

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicBoolean

class UserDB private constructor(context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * True once the table is known to have every required column; it lets onOpen skip the schema
     * check after the first success.
     */
    private val schemaReady = AtomicBoolean(false)

    companion object {
        private const val DB_NAME = "user.db"
        private const val DB_VERSION = 2

        // These columns are added to an older table when missing. Their definitions match
        // createTable, and linkedMapOf keeps them added in this order.
        private val REQUIRED_COLUMNS = linkedMapOf(
            "mac" to "TEXT DEFAULT ''",
            "dns" to "TEXT DEFAULT ''",
            "username" to "TEXT DEFAULT ''",
            "password" to "TEXT DEFAULT ''",
            "vencimento" to "TEXT DEFAULT ''",
            "nome_cliente" to "TEXT DEFAULT ''",
            "whatsapp" to "TEXT DEFAULT ''"
        )

        @Volatile
        private var INSTANCE: UserDB? = null

        fun getInstance(context: Context): UserDB {
            // The volatile read avoids locking once the instance is set, and the second check
            // inside the lock stops two threads from creating two helpers.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserDB(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    init {
        runCatching { setWriteAheadLoggingEnabled(true) }
    }

    override fun onCreate(db: SQLiteDatabase) {
        createTable(db)
        schemaReady.set(true)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Reset so that ensureSchema does not return early and really checks the columns during
        // the upgrade.
        schemaReady.set(false)
        ensureSchema(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (!schemaReady.get()) ensureSchema(db)
    }

    private fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS user (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                mac TEXT DEFAULT '',
                dns TEXT DEFAULT '',
                username TEXT DEFAULT '',
                password TEXT DEFAULT '',
                vencimento TEXT DEFAULT '',
                nome_cliente TEXT DEFAULT '',
                whatsapp TEXT DEFAULT ''
            )
            """.trimIndent()
        )
    }

    @Synchronized
    private fun ensureSchema(db: SQLiteDatabase) {
        if (schemaReady.get()) return

        // Any failure is swallowed and leaves schemaReady false, so the check is tried again on
        // the next open.
        runCatching {
            createTable(db)

            val columns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(user)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    if (nameIndex >= 0) {
                        cursor.getString(nameIndex)?.let(columns::add)
                    }
                }
            }

            REQUIRED_COLUMNS.forEach { (name, definition) ->
                if (name !in columns) {
                    db.execSQL("ALTER TABLE user ADD COLUMN $name $definition")
                }
            }

            schemaReady.set(true)
        }
    }

    fun salvar(
        mac: String, dns: String, username: String, password: String,
        vencimento: String, nome: String, whatsapp: String
    ) {
        // Deleting and inserting in one transaction leaves exactly one row. If either statement
        // throws, endTransaction rolls back because setTransactionSuccessful was never reached,
        // and the exception reaches the caller.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Limpa usuários antigos antes de sobrescrever
            db.execSQL("DELETE FROM user")
            db.execSQL(
                """
                INSERT INTO user
                (mac, dns, username, password, vencimento, nome_cliente, whatsapp)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
                arrayOf(mac, dns, username, password, vencimento, nome, whatsapp)
            )
            db.setTransactionSuccessful()
        } finally {
            runCatching { db.endTransaction() }
        }
    }

    /**
     * Returns null when there is no row or on any error; a missing or NULL column reads as an
     * empty string.
     */
    fun get(): Map<String, String>? {
        val query = "SELECT mac, dns, username, password, vencimento, nome_cliente, whatsapp FROM user LIMIT 1"
        return try {
            readableDatabase.rawQuery(query, null)?.use { c ->
                if (c.moveToFirst()) {
                    hashMapOf(
                        "mac" to c.text("mac"),
                        "dns" to c.text("dns"),
                        "username" to c.text("username"),
                        "password" to c.text("password"),
                        "vencimento" to c.text("vencimento"),
                        "nome_cliente" to c.text("nome_cliente"),
                        "whatsapp" to c.text("whatsapp")
                    )
                } else null
            }
        } catch (_: Throwable) { null }
    }

    fun temUsuario(): Boolean =
        try { readableDatabase.rawQuery("SELECT 1 FROM user LIMIT 1", null)?.use { it.moveToFirst() } ?: false }
        catch (_: Throwable) { false }

    fun atualizarPerfil(nome: String, whatsapp: String) {
        runCatching {
            // The update has no WHERE clause, so it changes every row, which salvar keeps to one;
            // with no row nothing changes.
            writableDatabase.execSQL("UPDATE user SET nome_cliente = ?, whatsapp = ?", arrayOf(nome, whatsapp))
        }
    }

    fun limpar() { runCatching { writableDatabase.execSQL("DELETE FROM user") } }

    private fun Cursor.text(column: String): String {
        val index = getColumnIndex(column)
        if (index < 0 || isNull(index)) return ""
        return runCatching { getString(index) ?: "" }.getOrDefault("")
    }
}

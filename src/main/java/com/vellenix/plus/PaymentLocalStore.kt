/*
 * Keeps a local SQLite record of payments, one row per provider_id, using a single shared helper
 * built from the application context. `insert` writes a whole `LocalPayment` through `toValues`.
 * `updateStatus` and `markApplied` change fields of an existing row, looked up by provider_id.
 * `get`, `list` and `pending` read rows back into objects through `fromCursor`. Rows are only
 * touched by provider_id, so the UNIQUE constraint on that column is what ties the writes
 * together.
 */
package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passing `applicationContext` to the helper means the singleton holds no reference to the
 * Activity or Service that first asked for it.
 */
class PaymentLocalStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "payments_local.db", null, 1) {

    companion object {
        @Volatile private var instance: PaymentLocalStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists. The
         * second null check inside `synchronized` ensures that two threads racing on first use end
         * up sharing one helper.
         */
        fun get(context: Context): PaymentLocalStore {
            return instance ?: synchronized(this) {
                instance ?: PaymentLocalStore(context).also { instance = it }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // provider_id is UNIQUE so that `insert` can replace an existing row. approved_at, manual
        // and applied default to 0, which `fromCursor` reads as "not approved" and false.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS payments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                provider_id TEXT NOT NULL UNIQUE,
                gateway TEXT NOT NULL,
                plan_name TEXT NOT NULL,
                days INTEGER NOT NULL,
                amount REAL NOT NULL,
                pix_code TEXT,
                qr_base64 TEXT,
                status TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                approved_at INTEGER NOT NULL DEFAULT 0,
                manual INTEGER NOT NULL DEFAULT 0,
                applied INTEGER NOT NULL DEFAULT 0,
                external_reference TEXT
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_payments_status ON payments(status, updated_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(record: LocalPayment): Long {
        val values = record.toValues()
        // With CONFLICT_REPLACE, a row that has the same provider_id is deleted and a new one
        // inserted, so the payment gets a new AUTOINCREMENT id. The return value is that new row
        // id, or -1 on error.
        return writableDatabase.insertWithOnConflict("payments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * updated_at is always refreshed. approvedAt of 0 or less, and a null `manual`, leave those
     * columns as they are. An unknown providerId matches no row and changes nothing, without any
     * error.
     */
    fun updateStatus(providerId: String, status: String, approvedAt: Long = 0L, manual: Boolean? = null) {
        val values = ContentValues().apply {
            put("status", status)
            put("updated_at", System.currentTimeMillis())
            if (approvedAt > 0L) put("approved_at", approvedAt)
            if (manual != null) put("manual", if (manual) 1 else 0)
        }
        writableDatabase.update("payments", values, "provider_id=?", arrayOf(providerId))
    }

    /**
     * Sets the applied flag for the payment. Like `updateStatus`, it silently does nothing if no
     * row has this providerId.
     */
    fun markApplied(providerId: String) {
        val values = ContentValues().apply {
            put("applied", 1)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("payments", values, "provider_id=?", arrayOf(providerId))
    }

    fun get(providerId: String): LocalPayment? {
        readableDatabase.query(
            "payments", null,
            "provider_id=?", arrayOf(providerId),
            null, null, null, "1"
        ).use { c ->
            return if (c.moveToFirst()) c.fromCursor() else null
        }
    }

    fun list(limit: Int = 200): List<LocalPayment> {
        val out = ArrayList<LocalPayment>()
        readableDatabase.query(
            "payments", null,
            null, null, null, null,
            "created_at DESC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) out.add(c.fromCursor())
        }
        return out
    }

    // Payments whose status is not yet final (paid or cancelled/expired)
    fun pending(limit: Int = 20): List<LocalPayment> {
        val out = ArrayList<LocalPayment>()
        readableDatabase.query(
            "payments", null,
            "LOWER(status) NOT IN ('paid','approved','completed','accredited','canceled','cancelled','expired')",
            null, null, null,
            "created_at DESC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) out.add(c.fromCursor())
        }
        return out
    }

    /**
     * The local id is not written, so SQLite assigns it. Booleans are stored as 1 or 0 to match
     * the INTEGER flag columns.
     */
    private fun LocalPayment.toValues(): ContentValues = ContentValues().apply {
        put("provider_id", providerId)
        put("gateway", gateway)
        put("plan_name", planName)
        put("days", days)
        put("amount", amount)
        put("pix_code", pixCode)
        put("qr_base64", qrBase64)
        put("status", status)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
        put("approved_at", approvedAt)
        put("manual", if (manualApproval) 1 else 0)
        put("applied", if (renewalApplied) 1 else 0)
        put("external_reference", externalReference)
    }

    /**
     * Nullable text columns are read back as "" through `orEmpty`. A flag is true only when the
     * stored value is exactly 1.
     */
    private fun Cursor.fromCursor(): LocalPayment {
        return LocalPayment(
            localId = getLong(getColumnIndexOrThrow("id")),
            providerId = getString(getColumnIndexOrThrow("provider_id")),
            gateway = getString(getColumnIndexOrThrow("gateway")),
            planName = getString(getColumnIndexOrThrow("plan_name")),
            days = getInt(getColumnIndexOrThrow("days")),
            amount = getDouble(getColumnIndexOrThrow("amount")),
            pixCode = getString(getColumnIndexOrThrow("pix_code")).orEmpty(),
            qrBase64 = getString(getColumnIndexOrThrow("qr_base64")).orEmpty(),
            status = getString(getColumnIndexOrThrow("status")).orEmpty(),
            createdAt = getLong(getColumnIndexOrThrow("created_at")),
            updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
            approvedAt = getLong(getColumnIndexOrThrow("approved_at")),
            manualApproval = getInt(getColumnIndexOrThrow("manual")) == 1,
            renewalApplied = getInt(getColumnIndexOrThrow("applied")) == 1,
            externalReference = getString(getColumnIndexOrThrow("external_reference")).orEmpty()
        )
    }
}

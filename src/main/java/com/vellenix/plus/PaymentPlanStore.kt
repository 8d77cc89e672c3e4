/*
 * Stores the list of payment plans as a JSON array string in private SharedPreferences, with a
 * one-plan seed list as the fallback. `list` reads and sanitises the stored plans. `save`
 * serialises them, and `saveSingleDefault` replaces the whole list with one plan.
 */
package com.vellenix.plus

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object PaymentPlanStore {
    private const val PREF = "payment_plans_v1"
    private const val KEY = "plans"

    private val seed = listOf(
        PaymentPlan(15, "MENSAL", 30, 20.0)
    )

    fun list(context: Context): List<PaymentPlan> {
        val sp = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY, "") ?: ""
        // A missing or blank value writes the seed to storage and then returns it.
        if (raw.isBlank()) {
            save(context, seed)
            return seed
        }
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<PaymentPlan>()
            // Entries that are not objects are skipped. A missing id defaults to the entry's
            // position plus one, so the third entry gets id 3. Days are raised to at least 1 and
            // the amount to at least 0.5.
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    PaymentPlan(
                        id = o.optInt("id", i + 1),
                        name = o.optString("name", "Plano"),
                        days = o.optInt("days", 30).coerceAtLeast(1),
                        amount = o.optDouble("amount", 0.0).coerceAtLeast(0.5)
                    )
                )
            }
            // An empty result or unparsable JSON returns the seed without overwriting what is
            // stored.
            if (out.isEmpty()) seed else out
        } catch (_: Exception) {
            seed
        }
    }

    fun save(context: Context, plans: List<PaymentPlan>) {
        val arr = JSONArray()
        plans.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("days", p.days)
                put("amount", p.amount)
            })
        }
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()
    }

    fun saveSingleDefault(context: Context, name: String, days: Int, amount: Double) {
        val safeName = name.trim().ifBlank { "MENSAL" }
        // The single plan always gets id 1. The same limits as `list` apply, for example 0 days
        // becomes 1.
        val plans = listOf(PaymentPlan(1, safeName, days.coerceAtLeast(1), amount.coerceAtLeast(0.5)))
        save(context, plans)
    }
}

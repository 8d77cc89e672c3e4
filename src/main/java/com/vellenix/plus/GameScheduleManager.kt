package com.vellenix.plus

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jogos agendados pelos cards da home: a lista fica em prefs como um array JSON e cada jogo tem
 * um alarme que dispara o GameAlarmReceiver pouco antes do início.
 */
object GameScheduleManager {
    private const val PREFS_NAME = "game_schedule_v1"
    private const val KEY_JOGOS = "jogos"
    private const val ACTION_GAME_ALARM = "com.vellenix.plus.GAME_ALARM"
    // O alarme toca 5 minutos antes do início.
    private const val ANTECEDENCIA_MS = 5L * 60L * 1000L

    // Mesma chave que os adapters montam para remover: competição, times e data, sem o horário.
    private fun key(item: SportGameItem): String =
        "${item.competicao}|${item.time1}|${item.time2}|${item.dataJogo}"

    fun isScheduled(context: Context, item: SportGameItem): Boolean {
        val key = key(item)
        return lerLista(context).any { it.optString("key") == key }
    }

    fun add(context: Context, item: SportGameItem, canal: SportChannel, inicioMs: Long) {
        val key = key(item)
        val canalUrl = canal.liveItem?.url.orEmpty().ifBlank { canal.streamUrl }
        val canalLogo = canal.imgUrl.ifBlank { canal.liveItem?.logo.orEmpty() }
        val registro = JSONObject().apply {
            put("key", key)
            put("competicao", item.competicao)
            put("time1", item.time1)
            put("time2", item.time2)
            put("data", item.dataJogo)
            put("inicio", inicioMs)
            put("canal_nome", canal.nome)
            put("canal_url", canalUrl)
            put("canal_logo", canalLogo)
        }
        // Reagendar o mesmo jogo substitui o registro anterior.
        val lista = lerLista(context).filterNot { it.optString("key") == key } + registro
        salvar(context, lista)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val disparo = (inicioMs - ANTECEDENCIA_MS).coerceAtLeast(System.currentTimeMillis())
        val pi = pendingIntent(context, key, registro)
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, disparo, pi)
        } catch (_: SecurityException) {
            // Sem permissão de alarme exato, vale o alarme inexato.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, disparo, pi)
        }
    }

    fun remove(context: Context, key: String) {
        val lista = lerLista(context)
        val registro = lista.firstOrNull { it.optString("key") == key }
        salvar(context, lista.filterNot { it.optString("key") == key })
        if (registro != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            alarmManager.cancel(pendingIntent(context, key, registro))
        }
    }

    private fun pendingIntent(context: Context, key: String, registro: JSONObject): PendingIntent {
        val intent = Intent(context, GameAlarmReceiver::class.java).apply {
            action = ACTION_GAME_ALARM
            // Sem URL o receiver ignora o alarme.
            registro.optString("canal_url").takeIf { it.isNotBlank() }?.let { putExtra("canal_url", it) }
            putExtra("canal_nome", registro.optString("canal_nome"))
            putExtra("canal_logo", registro.optString("canal_logo"))
            putExtra("time1", registro.optString("time1"))
            putExtra("time2", registro.optString("time2"))
            putExtra("competicao", registro.optString("competicao"))
        }
        // O código do pedido vem da chave, então cada jogo tem o seu alarme.
        return PendingIntent.getBroadcast(
            context,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // JSON inválido vira lista vazia.
    private fun lerLista(context: Context): List<JSONObject> {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_JOGOS, "[]")
            .orEmpty()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun salvar(context: Context, lista: List<JSONObject>) {
        val array = JSONArray()
        lista.forEach { array.put(it) }
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JOGOS, array.toString())
            .apply()
    }
}

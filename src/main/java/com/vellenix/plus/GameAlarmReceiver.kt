/*
 * Handles an alarm broadcast by reading the saved channel and match extras and starting
 * PlayerActivityTv with a one-item play list built from them. Missing optional extras become empty
 * strings.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recebe o alarme e abre o PlayerActivityTv com o evento salvo.
 */
class GameAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // canal_url is the only required extra; without it the receiver returns and nothing is
        // launched.
        val canalUrl = intent.getStringExtra("canal_url") ?: return
        val canalNome = intent.getStringExtra("canal_nome")
        val canalLogo   = intent.getStringExtra("canal_logo") ?: ""
        val time1       = intent.getStringExtra("time1") ?: ""
        val time2       = intent.getStringExtra("time2") ?: ""
        val competicao  = intent.getStringExtra("competicao") ?: ""

        // NEW_TASK is needed because a receiver's Context is not an Activity. Each play_list_*
        // list holds a single element at index 0, matching play_list_index, with unused stream id,
        // EPG and category fields filled with 0 or empty values.
        val playIntent = Intent(ctx, PlayerActivityTv::class.java).apply {
            // Abre em uma nova task e limpa as activities acima do player na pilha.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

            putStringArrayListExtra("play_list_names", ArrayList(listOf("$time1" + "$time2")))
            putStringArrayListExtra("play_list_urls", ArrayList(listOf(canalUrl)))
            putStringArrayListExtra("play_list_logos", ArrayList(listOf(canalLogo)))
            putStringArrayListExtra("play_list_categories", ArrayList(listOf(competicao)))
            putIntegerArrayListExtra("play_list_stream_ids", ArrayList(listOf(0)))
            putStringArrayListExtra("play_list_epg_aliases", ArrayList(listOf("")))
            putStringArrayListExtra("play_list_epg_channel_ids", ArrayList(listOf("")))
            putStringArrayListExtra("play_list_category_ids", ArrayList(listOf("")))
            putExtra("play_list_index", 0)
            putExtra("canal_nome", "$time1" + "$time2")
            putExtra("canal_logo", canalLogo)
            putExtra("url", canalUrl)
            putExtra("canal_url", canalUrl)
            putExtra("canal_epg", "")
            putExtra("canal_categoria", competicao)
            putExtra("canal_epg_channel_id", "")
            putExtra("canal_category_id", "")
        }
        // Any exception from startActivity is swallowed, so a failed launch ends the broadcast
        // quietly.
        try { ctx.startActivity(playIntent) } catch (_: Exception) {}
    }
}

/*
 * Reacts to a schedule alarm by reading the id, channel data and programme start from the intent.
 * It then persists the executed state in the background, stops players, starts shared playback and
 * launches the TV player in a fresh task.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Receiver disparado pelo alarme do agendamento: marca o agendamento como
 * executado e abre o player da TV na URL salva.
 */
class EPGAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra("ag_id", 0L)
        val nome = intent.getStringExtra("canal_nome") ?: ""
        val logo = intent.getStringExtra("canal_logo") ?: ""
        val url = intent.getStringExtra("canal_url") ?: ""
        val epgStart = intent.getLongExtra("epg_start", 0L)

        // An alarm without a positive id or a URL is ignored, so nothing is marked or played.
        if (id > 0L && url.isNotBlank()) {
            // goAsync keeps the broadcast alive until the repository write ends; finish sits in
            // finally so it runs even when the write throws.
            val pendingResult = goAsync()
            thread(name = "EPGAlarmPersist") {
                try {
                    IPTVRepo(context.applicationContext).marcarAgendamentoExecutado(id)
                } catch (_: Exception) {
                } finally {
                    try { pendingResult.finish() } catch (_: Exception) {}
                }
            }

            // Runs before playEntry, so stopping happens before the new entry starts; failures are
            // swallowed so playback is still attempted.
            try { EPGScheduler.killAnyPlayers(context) } catch (_: Exception) {}

            try {
                SharedPlayerManager.playEntry(
                    context,
                    SharedPlayerManager.ChannelEntry(
                        url,
                        nome,
                        logo,
                        "Agendado",
                        streamId = LiveItem(nome, logo, url, "", "Agendado").resolvedStreamId()
                    ),
                    -1
                )
            } catch (_: Exception) {}

            // NEW_TASK is needed to start an activity from a receiver; with CLEAR_TASK it replaces
            // any existing task, so the player opens alone.
            val abrir = Intent(context, PlayerActivityTv::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("play_list_enabled", false)
                putExtra("url", url)
                putExtra("canal_nome", nome)
                putExtra("canal_logo", logo)
                putExtra("play_list_category", "Agendado")
                putExtra("epg_start", epgStart)
                putExtra("from_epg_schedule", true)
                putExtra("return_to_live_activity", true)
                putExtra("live_activity_parent_present", false)
            }
            try {
                context.startActivity(abrir)
            } catch (_: Exception) {
            }
        }
    }
}

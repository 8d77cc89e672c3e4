/*
 * Shows a greeting with the hour and minute in São Paulo time on a TextView, then reposts itself
 * on the activity's clockHandler, so one initial post keeps it ticking.
 */
package com.vellenix.plus

/** Runnable que atualiza o relógio e saudação no topo a cada segundo */
internal class RelogioTopoRunnable(
    private val tv: android.widget.TextView,
    private val activity: SeriesActivity
) : Runnable {
    override fun run() {
        try {
            val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Sao_Paulo"))
            val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
            val m = cal.get(java.util.Calendar.MINUTE)
            // Hours 5–11 give the morning greeting and 12–17 the afternoon one; 0–4 and 18–23 fall
            // to evening, so 17:59 is still afternoon.
            val saud = when {
                h in 5..11 -> "Bom dia"
                h in 12..17 -> "Boa tarde"
                else -> "Boa noite"
            }
            tv.text = String.format("%s • %02d:%02d", saud, h, m)
        } catch (_: Exception) {}
        // Reposting sits outside the try, so a failed update still schedules the next one.
        activity.clockHandler.postDelayed(this, 1000L)
    }
}

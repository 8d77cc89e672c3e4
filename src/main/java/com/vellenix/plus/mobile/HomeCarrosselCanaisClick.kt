/*
 * Handles a tap on a live channel in the carousel. It opens PlayerActivityTv through
 * activity.abrirTela, passing the channel's url, nome, logo and stream_id as extras.
 */
package com.vellenix.plus.mobile

import android.content.Intent

internal class HomeCarrosselCanaisClick(
    private val activity: HomeActivity
) : (LiveItem) -> Unit {
    override fun invoke(item: LiveItem) {
        activity.abrirTela(
            Intent(activity, PlayerActivityTv::class.java)

                .putExtra("url", item.url)

                .putExtra("nome", item.nome)

                .putExtra("logo", item.logo)

                .putExtra("stream_id", item.streamId)
        )
    }
}

/*
 * Opens NetplayRoomsActivity over a rooms reply written into RetroApiSmartCache, so the screen
 * finds one open room there. The loop waits up to five seconds for the "1 salas abertas" count.
 * The test then checks the header texts and a room row built from title, platform and players over
 * max_players.
 */
package com.vellenix.plus.retro

import android.app.Application
import android.os.Looper
import com.vellenix.plus.NetplayRoomsActivity
import com.vellenix.plus.RetroApiSmartCache
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetplayRoomsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun opensTheOnlineRoomsScreenWithTheOpenRooms() {
        // The rooms list comes from the app's short retro API cache, so no outside server is called.
        RetroApiSmartCache.write(context, "${RetroApiSmartCache.BASE_URL}/api/netplay/rooms",
            """{"data":[{"room_id":"r1","title":"Sala do Mario","platform":"Super Nintendo","players":1,"max_players":2}]}""")
        val activity = Robolectric.buildActivity(NetplayRoomsActivity::class.java).setup().get()

        val until = System.currentTimeMillis() + 5000
        // Sleeping before each idle gives work posted from another thread time to arrive; on
        // timeout the loop just ends and the assertions below fail with the texts seen.
        while ("1 salas abertas" !in visibleTexts(activity.window.decorView) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val texts = visibleTexts(activity.window.decorView)
        assertTrue(texts.toString(), "Salas online" in texts && "Criar sala" in texts)
        // The row joins title, platform and players/max_players with bullets, so players 1 and
        // max_players 2 from the cached JSON give 1/2.
        assertTrue(texts.toString(), "Sala do Mario • Super Nintendo • 1/2" in texts)
    }
}

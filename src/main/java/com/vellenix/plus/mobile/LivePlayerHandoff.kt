/*
 * Keeps live-stream ExoPlayer sessions in three slots so one player can move between a preview
 * screen and a fullscreen screen without being rebuilt. offerForFullscreen fills the
 * pending-fullscreen slot, takeForFullscreen moves it to active, returnToPreview parks it for
 * takeForPreview, and clearAndRelease empties everything. All public methods are synchronized on
 * the object, so the slots change together. Players pushed out by a different player are stopped
 * and released, while take, cancel and abandon only drop references and leave release to the
 * caller.
 */
package com.vellenix.plus.mobile

import androidx.media3.exoplayer.ExoPlayer

object LivePlayerHandoff {
    private var pendingFullscreen: Session? = null
    private var activeFullscreen: Session? = null
    private var pendingPreview: Session? = null

    @Synchronized
    fun offerForFullscreen(session: Session) {
        // Players are compared by identity, so the same player handed back is kept alive while any
        // other is released.
        releaseIfDifferent(pendingFullscreen, session.player)
        releaseIfDifferent(activeFullscreen, session.player)
        releaseIfDifferent(pendingPreview, session.player)
        pendingFullscreen = session
        activeFullscreen = null
        pendingPreview = null
    }

    @Synchronized
    fun takeForFullscreen(expectedUrl: String): Session? {
        val session = pendingFullscreen ?: return null
        val wanted = expectedUrl.trim()
        // A blank expected URL accepts any pending session; otherwise, after trimming, it must
        // equal the source or active URL, so " x " matches sourceUrl "x". On a mismatch the
        // session stays pending.
        if (wanted.isNotBlank() &&
            session.sourceUrl.trim() != wanted &&
            session.activeUrl.trim() != wanted
        ) return null
        pendingFullscreen = null
        activeFullscreen = session
        return session
    }

    @Synchronized
    fun cancelFullscreen(): Session? {
        val session = pendingFullscreen
        pendingFullscreen = null
        return session
    }

    @Synchronized
    fun returnToPreview(session: Session) {
        releaseIfDifferent(pendingPreview, session.player)
        pendingFullscreen = null
        // Clears the active slot only when it holds this same player, leaving an unrelated active
        // session alone.
        if (activeFullscreen?.player === session.player) activeFullscreen = null
        pendingPreview = session
    }

    @Synchronized
    fun takeForPreview(): Session? {
        val session = pendingPreview
        pendingPreview = null
        return session
    }

    @Synchronized
    fun abandonFullscreen(player: ExoPlayer) {
        if (activeFullscreen?.player === player) activeFullscreen = null
        if (pendingFullscreen?.player === player) pendingFullscreen = null
    }

    @Synchronized
    fun owns(player: ExoPlayer): Boolean =
        pendingFullscreen?.player === player ||
            activeFullscreen?.player === player ||
            pendingPreview?.player === player

    @Synchronized
    fun clearAndRelease() {
        // Several slots may hold the same player; release each player only once.
        val sessions = listOfNotNull(pendingFullscreen, activeFullscreen, pendingPreview)
            .distinctBy { System.identityHashCode(it.player) }
        pendingFullscreen = null
        activeFullscreen = null
        pendingPreview = null
        sessions.forEach(::releaseSession)
    }

    private fun releaseIfDifferent(session: Session?, keptPlayer: ExoPlayer) {
        if (session != null && session.player !== keptPlayer) releaseSession(session)
    }

    private fun releaseSession(session: Session) {
        // Failures are swallowed, so one bad player stops only its own remaining steps and
        // clearAndRelease still releases the rest.
        runCatching {
            session.player.playWhenReady = false
            session.player.stop()
            session.player.clearMediaItems()
            session.player.release()
        }
    }

    data class Session(
        val player: ExoPlayer,
        val sourceUrl: String,
        val activeUrl: String,
        val channelName: String,
        val channelLogo: String,
        val streamId: Int
    )
}

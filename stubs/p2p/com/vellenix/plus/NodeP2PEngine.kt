/*
 * STAND-IN (stubs/p2p) for the app's node P2P engine. On a device the engine joins the swarm of
 * the P2P node (P2PNodeGateway manifest) and serves the stream through a local proxy URL. No
 * registry serves such an engine; here it never starts: start() returns "" and the caller
 * (SharedPlayerManager) falls back to direct play, as it does when the engine fails.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Log

object NodeP2PEngine {
    private const val TAG = "NodeP2PEngine"

    /** Local playback URL of the swarm, or "" when the engine is not running. */
    fun start(context: Context, manifestUrl: String, roomId: String): String {
        Log.d(TAG, "P2P indisponível; reprodução direta para $roomId")
        return ""
    }

    fun pause() {}

    fun stop() {}

    fun release() {}
}

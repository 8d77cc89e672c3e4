/*
 * STAND-IN (stubs/p2p) for the CDN P2P helper. On a device a P2P SDK wraps the HLS manifest and
 * returns a local URL that shares segments between viewers. No registry serves that SDK; here
 * resolve() returns "" so the caller (SharedPlayerManager) goes on to the node engine or direct play.
 */
package com.vellenix.plus

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

object CdnbyeP2PHelper {
    private const val TAG = "CdnbyeP2PHelper"

    /** Local P2P URL for the manifest, or "" when P2P is not available. */
    fun resolve(context: Context, player: ExoPlayer?, manifestUrl: String, roomId: String): String {
        Log.d(TAG, "P2P indisponível; sem URL local para $roomId")
        return ""
    }

    fun pause() {}

    fun release() {}
}

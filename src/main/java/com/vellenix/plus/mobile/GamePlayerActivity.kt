/*
 * Relays its launch to NativeGameActivity by copying the extras, action, data and clip data and
 * tagging the intent with player_origin "mobile". It then starts that activity without a
 * transition and finishes itself, so it never shows a screen of its own.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vellenix.plus.NativeGameActivity

class GamePlayerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        forwardToMobileEmulator()
    }

    private fun forwardToMobileEmulator() {
        val source = intent
        val mobileIntent = Intent(this, NativeGameActivity::class.java)

        source?.extras?.let { mobileIntent.putExtras(it) }
        mobileIntent.action = source?.action
        mobileIntent.data = source?.data
        mobileIntent.clipData = source?.clipData
        // Added after the copied extras, so it replaces any player_origin the caller sent.
        mobileIntent.putExtra("player_origin", "mobile")

        startActivity(mobileIntent)
        overridePendingTransition(0, 0)
        finish()
    }
}

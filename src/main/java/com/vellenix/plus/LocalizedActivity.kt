/*
 * A base activity that applies the chosen app language to its context and resources, and keeps
 * on-screen text translated: it installs the translator after creation, refreshes it on resume and
 * focus, and removes it on destroy.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.os.Bundle

open class LocalizedActivity : Activity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageManager.wrap(newBase))
    }

    /**
     * Runs before super.onCreate so that resources read during creation already use the chosen
     * language.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppLanguageManager.applyToResources(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs after creation, once views set up in onCreate already exist.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        AppUiTranslator.install(this)
    }

    override fun onResume() {
        AppLanguageManager.applyToResources(this)
        super.onResume()
        AppUiTranslator.translateNow(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) AppUiTranslator.translateNow(this)
    }

    override fun onDestroy() {
        AppUiTranslator.uninstall(this)
        super.onDestroy()
    }
}

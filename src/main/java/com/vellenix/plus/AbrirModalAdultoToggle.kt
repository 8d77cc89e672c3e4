/*
 * Boolean callback that stores the value under adult_block_enabled, then calls
 * salvarConfiguracoesInstantaneamente on the activity.
 */
package com.vellenix.plus

internal class AbrirModalAdultoToggle(private val activity: ConfigActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.prefs.edit().putBoolean("adult_block_enabled", value).apply()
        activity.salvarConfiguracoesInstantaneamente()
    }
}

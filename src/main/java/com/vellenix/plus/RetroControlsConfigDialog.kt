package com.vellenix.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent

/**
 * Mapeamento do controle (botão do jogo -> tecla do gamepad), salvo em prefs retro_controls.
 * Os números são os ids de botão do libretro que o NativeGameActivity envia ao core.
 */
object RetroControlsConfigDialog {
    private const val PREFS = "retro_controls"

    val BUTTONS: List<Pair<String, Int>> = listOf(
        "A" to 8, "B" to 0, "X" to 9, "Y" to 1, "L" to 10, "R" to 11,
        "Start" to 3, "Select" to 2, "Cima" to 4, "Baixo" to 5, "Esquerda" to 6, "Direita" to 7
    )

    private val DEFAULT_KEYS = mapOf(
        8 to KeyEvent.KEYCODE_BUTTON_A, 0 to KeyEvent.KEYCODE_BUTTON_B,
        9 to KeyEvent.KEYCODE_BUTTON_X, 1 to KeyEvent.KEYCODE_BUTTON_Y,
        10 to KeyEvent.KEYCODE_BUTTON_L1, 11 to KeyEvent.KEYCODE_BUTTON_R1,
        3 to KeyEvent.KEYCODE_BUTTON_START, 2 to KeyEvent.KEYCODE_BUTTON_SELECT,
        4 to KeyEvent.KEYCODE_DPAD_UP, 5 to KeyEvent.KEYCODE_DPAD_DOWN,
        6 to KeyEvent.KEYCODE_DPAD_LEFT, 7 to KeyEvent.KEYCODE_DPAD_RIGHT
    )

    fun keyCodeFor(context: Context, button: Int): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("button_$button", DEFAULT_KEYS[button] ?: 0)

    /**
     * Botão do jogo ligado a esta tecla, ou -1.
     */
    fun buttonForKey(context: Context, keyCode: Int): Int =
        BUTTONS.firstOrNull { keyCodeFor(context, it.second) == keyCode }?.second ?: -1

    fun show(activity: Activity) {
        val labels = BUTTONS.map { (name, id) -> "$name: ${KeyEvent.keyCodeToString(keyCodeFor(activity, id)).removePrefix("KEYCODE_")}" }
        AlertDialog.Builder(activity)
            .setTitle("Configurar controle")
            .setItems(labels.toTypedArray()) { _, which -> askKey(activity, BUTTONS[which]) }
            .setNegativeButton("Fechar", null)
            .show()
    }

    private fun askKey(activity: Activity, button: Pair<String, Int>) {
        AlertDialog.Builder(activity)
            .setTitle(button.first)
            .setMessage("Pressione o botão do controle para ${button.first}")
            .setNegativeButton("Cancelar", null)
            .create()
            .apply {
                setOnKeyListener { dialog, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_UP || keyCode == KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("button_${button.second}", keyCode).apply()
                    dialog.dismiss()
                    show(activity)
                    true
                }
            }
            .show()
    }
}

/*
 * Posts an integer percent to emulator.main, which sets the emulator's progress bar to a
 * determinate value and updates its label. Updates that run after the activity is destroyed are
 * ignored.
 */
package com.vellenix.plus

private class SupportProgressHandler(private val emulator: RetroEmulatorActivity) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        emulator.main.post {
            if (emulator.destroyed) return@post
            emulator.progress.isIndeterminate = false
            emulator.progress.progress = percent.coerceIn(0, 100)
            emulator.percentView.text = "$percent%"
        }
    }
}

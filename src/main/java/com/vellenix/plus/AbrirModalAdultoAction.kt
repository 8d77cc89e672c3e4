/*
 * Wraps the activity's adult-content modal opener as a no-argument function.
 */
package com.vellenix.plus

class AbrirModalAdultoAction(private val activity: ConfigActivity) : Function0<Unit> {
    override fun invoke() {
        activity.abrirModalAdulto()
    }
}

package com.vellenix.plus

/**
 * Holds every argument of one login step so that LoginActivity.executarNovaTentativaDoTeste can be
 * posted later as a Runnable.
 */
class LoginStepRunnable(
    private val startedAt: Long,
    private val activity: LoginActivity,
    private val index: Int,
    private val first: String,
    private val second: String,
    private val third: String,
    private val fourth: String,
    private val items: List<*>,
    private val fifth: String,
    private val sixth: String,
    private val seventh: String,
    private val eighth: String,
    private val code: Int?
) : Runnable {
    override fun run() {
        activity.executarNovaTentativaDoTeste(startedAt, index, first, second, third, fourth, items.filterIsInstance<String>(), fifth, sixth, seventh, eighth, code)
    }
}

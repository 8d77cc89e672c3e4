/*
 * When invoked, selects category pos on the activity with flag true, then focuses poster 0 only if
 * the series page list has entries.
 */
package com.vellenix.plus

/** Classe interna para configurar interação com categoria */
internal class ConfigurarInteracaoCategoria(
    private val activity: SeriesActivity,
    private val pos: Int
) : Function0<Unit> {

    override fun invoke() {
        activity.selecionarCategoria(pos, true)
        if (activity.seriesListaPage.isNotEmpty()) {
            activity.focusSeriesPoster(0)
        }
    }
}

/*
 * Stores the chosen team in the shared holder and shows it on the favorite label, without
 * redrawing the team list.
 */
package com.vellenix.plus

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClassificacaoSelecionaTimeAction(
    private val timeSelecionado: Ref.ObjectRef<String>,
    private val favoritoLabel: TextView
) : (String) -> Unit {
    override fun invoke(time: String) {
        timeSelecionado.element = time
        favoritoLabel.text = "Time favorito: $time"
    }
}

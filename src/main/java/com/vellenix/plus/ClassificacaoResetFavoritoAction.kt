/*
 * Clears the favorite team by emptying the shared selected-team holder and setting the label to
 * show none. It then redraws the team list with whatever is still typed in the search box.
 */
package com.vellenix.plus

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClassificacaoResetFavoritoAction(
    private val timeSelecionado: Ref.ObjectRef<String>,
    private val favoritoLabel: TextView,
    private val busca: EditText,
    private val timesBox: LinearLayout,
    private val todosTimes: List<String>,
    private val activity: ClassificacaoActivity
) : () -> Unit {
    override fun invoke() {
        // The holder is shared with the other callbacks, so they see the cleared value.
        timeSelecionado.element = ""
        favoritoLabel.text = "Time favorito: nenhum"
        // Keeping the current search text means clearing leaves the list filtered as before.
        activity.renderLocal(
            timesBox,
            todosTimes,
            timeSelecionado,
            favoritoLabel,
            busca,
            busca.text?.toString().orEmpty()
        )
    }
}

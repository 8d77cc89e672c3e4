/*
 * Redraws the team list on every change to the search field's text, passing that text as the
 * filter to the activity's renderLocal. It also passes the list container, all team names, the
 * shared selected-team holder, the favorite label and the search field.
 */
package com.vellenix.plus

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClassificacaoTeamSearchWatcher(
    private val timesBox: LinearLayout,
    private val todosTimes: List<String>,
    private val activity: ClassificacaoActivity,
    private val timeSelecionado: Ref.ObjectRef<String>,
    private val favoritoLabel: TextView,
    private val busca: EditText
) : TextWatcher {
    /**
     * Only the state after each edit matters, so the before and after hooks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text becomes an empty filter.
        activity.renderLocal(
            timesBox,
            todosTimes,
            timeSelecionado,
            favoritoLabel,
            busca,
            s?.toString().orEmpty()
        )
    }

    override fun afterTextChanged(s: Editable?) = Unit
}

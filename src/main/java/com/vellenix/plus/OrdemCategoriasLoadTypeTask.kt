/*
 * Loads the raw categories for one type through the activity. On the UI thread, it then replaces
 * the rows with the output of CategoryOrderManager.mergeRows. After that it calls
 * ConfigActivity.notifyRows and moves selection and focus to the top of the list.
 */
package com.vellenix.plus

import android.app.Dialog
import android.widget.Button
import android.widget.ListView
import kotlin.jvm.internal.Ref

internal class OrdemCategoriasLoadTypeTask(
    private val activity: ConfigActivity,
    private val type: String,
    private val dialog: Dialog,
    private val rows: ArrayList<CategoryOrderManager.CategoryRow>,
    private val listView: ListView,
    private val selectedIndex: Ref.IntRef,
    private val adapter: OrdemCategoriasAdapter,
    private val btnOcultar: Button
) : () -> Unit {
    override fun invoke() {
        val raw = activity.carregarCategoriasParaOrdenacao(type)

        activity.runOnUiThread {
            // If the dialog was closed before loading finished, the result is dropped and no view
            // is touched.
            if (!dialog.isShowing) return@runOnUiThread

            // Clearing and refilling the same list keeps the adapter pointing at the list it reads
            // from.
            rows.clear()
            rows.addAll(CategoryOrderManager.mergeRows(activity, type, raw))
            ConfigActivity.notifyRows(rows, selectedIndex, adapter, btnOcultar)
            listView.setSelection(0)
            listView.requestFocus()
        }
    }
}

/*
 * Keeps the shared selectedIndex in step with the list selection. Each selection change stores the
 * position, then passes the rows, index, adapter and btnOcultar to ConfigActivity.notifyRows.
 */
package com.vellenix.plus

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import kotlin.jvm.internal.Ref

class OrdemCategoriasItemSelectedListener(
    private val selectedIndex: Ref.IntRef,
    private val rows: ArrayList<CategoryOrderManager.CategoryRow>,
    private val adapter: OrdemCategoriasAdapter,
    private val btnOcultar: Button
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedIndex.element = position
        ConfigActivity.notifyRows(rows, selectedIndex, adapter, btnOcultar)
    }

    /**
     * When nothing is selected, the last index stays, so the adapter still highlights the previous
     * row.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

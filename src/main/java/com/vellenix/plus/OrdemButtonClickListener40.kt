/*
 * Click listener that holds the activity, the rows list, its Ref holder, the selectedIndex Ref,
 * the adapter, btnOcultar, dialog and list view. On each click it passes them and the clicked view
 * to ConfigActivity.onOrdemButtonClick40. The argument order differs from the order in
 * OrdemButtonClickListener31.
 */
package com.vellenix.plus

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ListView
import kotlin.jvm.internal.Ref

class OrdemButtonClickListener40(
    private val activity: ConfigActivity,
    private val rowsRef: Ref.ObjectRef<*>,
    private val rows: ArrayList<CategoryOrderManager.CategoryRow>,
    private val selectedIndex: Ref.IntRef,
    private val adapter: OrdemCategoriasAdapter,
    private val btnOcultar: Button,
    private val dialog: Dialog,
    private val listView: ListView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        ConfigActivity.onOrdemButtonClick40(activity, rowsRef, rows, selectedIndex, adapter, btnOcultar, dialog, listView, view)
    }
}

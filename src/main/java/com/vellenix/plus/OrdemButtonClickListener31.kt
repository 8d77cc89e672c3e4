/*
 * Click listener that holds the rows list, its Ref holder, the selectedIndex Ref, the adapter,
 * btnOcultar, activity, dialog and list view. On each click it passes them and the clicked view to
 * ConfigActivity.onOrdemButtonClick31. Changes made through a Ref are seen by every holder of that
 * same Ref.
 */
package com.vellenix.plus

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ListView
import kotlin.jvm.internal.Ref

class OrdemButtonClickListener31(
    private val rowsRef: Ref.ObjectRef<*>,
    private val rows: ArrayList<CategoryOrderManager.CategoryRow>,
    private val selectedIndex: Ref.IntRef,
    private val adapter: OrdemCategoriasAdapter,
    private val btnOcultar: Button,
    private val activity: ConfigActivity,
    private val dialog: Dialog,
    private val listView: ListView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        ConfigActivity.onOrdemButtonClick31(rowsRef, rows, selectedIndex, adapter, btnOcultar, activity, dialog, listView, view)
    }
}

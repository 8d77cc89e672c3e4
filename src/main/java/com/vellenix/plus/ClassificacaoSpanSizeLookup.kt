/*
 * Makes game rows take one grid span and every other adapter row two spans, decided per position
 * by the adapter.
 */
package com.vellenix.plus

import androidx.recyclerview.widget.GridLayoutManager

internal class ClassificacaoSpanSizeLookup(
    private val adapter: ClassificacaoAdapter
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (adapter.isGamePosition(position)) 1 else 2
    }
}

/*
 * Saves a reordered movie category list with one row hidden, then checks that apply keeps that
 * order for names that differ only in accents, case and punctuation.
 */
package com.vellenix.plus

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryOrderTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun savedOrderAndHiddenRowsShapeTheList() {
        val type = CategoryOrderManager.TYPE_MOVIES
        val rows = CategoryOrderManager.mergeRows(context, type, listOf("Ação", "Drama", "Comédia"))
        // The reverse gives Comédia, Drama, Ação; once Drama is hidden, the result keeps the input
        // spellings in that saved order.
        rows.reverse()
        rows.first { it.name == "Drama" }.hidden = true
        CategoryOrderManager.saveRows(context, type, rows)

        // Spelling variants count as one category; the hidden one drops out.
        assertEquals(listOf("Comedia!", "Acao"),
            CategoryOrderManager.apply(context, type, listOf("Acao", "drama", "Comedia!")))
    }
}

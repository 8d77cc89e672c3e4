/*
 * Trims surrounding whitespace from a category id, so " 7 " becomes "7".
 */
package com.vellenix.plus

private val safeCategories: (String) -> String = { categoryId ->
    categoryId.trim()
}

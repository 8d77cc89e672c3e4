/*
 * The id passed in is discarded, and each one yields a single "?".
 */
package com.vellenix.plus

private val placeholdersForIds: (String) -> CharSequence = {
    // KISS: placeholders simples, compatibles con SQLite
    "?"
}

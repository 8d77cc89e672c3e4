/*
 * Ignores the Long id it receives and always yields one "?" placeholder.
 */
package com.vellenix.plus

private val placeholdersList: (Long) -> CharSequence = { "?" }

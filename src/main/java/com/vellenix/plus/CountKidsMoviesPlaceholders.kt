/*
 * Ignores its argument and always yields "?", one bind placeholder per element.
 */
package com.vellenix.plus

private val placeholdersForQuery: (String) -> CharSequence = { "?" }

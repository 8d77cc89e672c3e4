/*
 * Private function object that maps any input string to a fixed "?".
 */
package com.vellenix.plus.mobile

private object CategoryPlaceholder2 : (String) -> CharSequence {
        override fun invoke(p1: String): CharSequence = "?"
    }

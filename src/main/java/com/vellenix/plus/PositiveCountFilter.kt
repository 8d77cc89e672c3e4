/*
 * Keeps only file and count pairs whose count is above zero.
 */
package com.vellenix.plus

import java.io.File

private object PositiveCountFilter : (Pair<File, Int>) -> Boolean {
    override fun invoke(item: Pair<File, Int>): Boolean = item.second > 0
}

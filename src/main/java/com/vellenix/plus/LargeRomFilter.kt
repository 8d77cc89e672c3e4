/*
 * Accepts only regular files that are longer than 16 bytes.
 */
package com.vellenix.plus

import java.io.File

private object LargeRomFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile && file.length() > 16L
}

/*
 * Returns the input with leading and trailing whitespace removed.
 */
package com.vellenix.plus

internal class PlaylistHintTrimmer : Function1<String, String> {
    override fun invoke(it: String): String {
        return it.trim()
    }
}

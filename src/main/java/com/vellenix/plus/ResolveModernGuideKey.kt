/*
 * Builds a dedup key for guide listings from start, stop and decoded title, using an empty title
 * when decoding gives null.
 */
package com.vellenix.plus

internal object ResolveModernGuideKey : (EpgManager.EpgListing) -> String {
    override fun invoke(it: EpgManager.EpgListing): String {
                        return "${it.startTimestamp}|${it.stopTimestamp}|${EpgManager.decodeTitle(it.title).orEmpty()}"
                    }
}

/*
 * Orders platforms by the base comparator and breaks ties by display name. For example, two
 * platforms that are equal under the base order are sorted by the string order of
 * platformDisplayName.
 */
package com.vellenix.plus

import kotlin.comparisons.compareValues

internal class PlatformNameComparator(
    private val baseComparator: Comparator<TFA17.RemotePlatform>,
    private val launcher: TFA17
) : Comparator<TFA17.RemotePlatform> {
    override fun compare(a: TFA17.RemotePlatform, b: TFA17.RemotePlatform): Int {
        val base = baseComparator.compare(a, b)
        return if (base == 0) compareValues(launcher.platformDisplayName(a), launcher.platformDisplayName(b)) else base
    }
}

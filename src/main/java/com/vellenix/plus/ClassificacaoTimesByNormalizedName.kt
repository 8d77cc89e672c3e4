/*
 * Orders team names by their normalized form, using plain ascending String comparison.
 */
package com.vellenix.plus

internal class ClassificacaoTimesByNormalizedName : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return FootballGameSettings.normalize(a).compareTo(FootballGameSettings.normalize(b))
    }
}

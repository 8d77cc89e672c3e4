/*
 * Uppercases only the first character and leaves the rest as is. An empty string is returned
 * unchanged.
 */
package com.vellenix.plus

private object BackblazeRetroCatalogPlatformName1 :
    Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence =
        it.replaceFirstChar {
                        c ->
                        c.uppercase()
                    }
}

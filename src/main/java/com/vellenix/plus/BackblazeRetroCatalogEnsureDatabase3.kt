/*
 * Returns the text after the first catalog URL prefix. Input without that prefix comes back
 * unchanged.
 */
package com.vellenix.plus

private object BackblazeRetroCatalogEnsureDatabase3 :
    Function1<String, CharSequence> {
    override fun invoke(entry: String): CharSequence =
        entry.substringAfter("https://files.example/catalog/")
}

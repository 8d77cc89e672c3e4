/*
 * Returns the text after the first catalog URL prefix. URLs without that prefix come back whole.
 */
package com.vellenix.plus

private object BackblazeRetroCatalogLoadRowsJsonNames1 :
    Function1<String, CharSequence> {
    override fun invoke(url: String): CharSequence =
        url.substringAfter("https://files.example/catalog/")
}

/*
 * Decodes then re-encodes a string, so escapes already present in the input are not doubled.
 */
package com.vellenix.plus

import android.net.Uri

private object BackblazeRetroCatalogB2ObjectUrlEncoded2 :
    Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence =
        Uri.encode(Uri.decode(it))
}

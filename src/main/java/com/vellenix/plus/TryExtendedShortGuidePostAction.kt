/*
 * Deferred action that ends the extended short-guide search with no result by calling the callback
 * with null.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing

                    internal class TryExtendedShortGuidePostAction(private val onResult: (List<EpgListing>?) -> Unit) : () -> Unit {
                        override fun invoke() {
                            onResult.invoke(null)
                        }
                    }

/*
 * Deferred action that reports a full-guide lookup with no result by calling the callback with
 * null.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing

                internal class FetchFullGuideEmptyAction(private val onResult: (List<EpgListing>?) -> Unit) : () -> Unit {
                    override fun invoke() {
                        onResult.invoke(null)
                    }
                }

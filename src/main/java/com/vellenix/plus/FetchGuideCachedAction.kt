/*
 * Deferred action that hands a cached guide listing list, which may be null, to the result
 * callback.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing

        internal class FetchGuideCachedAction(private val onResult: (List<EpgListing>?) -> Unit, private val cachedGuide: List<EpgListing>?) : () -> Unit {
            override fun invoke() {
                onResult.invoke(cachedGuide)
            }
        }

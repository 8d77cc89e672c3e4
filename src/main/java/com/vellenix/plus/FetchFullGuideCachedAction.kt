/*
 * Replays a cached full-guide listing list, which may be null, into the result callback as a
 * deferred no-argument action.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing

                    internal class FetchFullGuideCachedAction(private val onResult: (List<EpgListing>?) -> Unit, private val cached: List<EpgListing>?) : () -> Unit {
                        override fun invoke() {
                            onResult.invoke(cached)
                        }
                    }

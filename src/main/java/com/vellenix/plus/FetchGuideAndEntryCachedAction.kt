/*
 * Holds a cached guide and a cached entry together, and when run hands both to the two-argument
 * callback in one call. Either value may be null.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry
import com.vellenix.plus.EpgManager.EpgListing

                        internal class FetchGuideAndEntryCachedAction(private val onResult: (List<EpgListing>?, EpgEntry?) -> Unit, private val cachedGuide: List<EpgListing>?, private val cachedEntry: EpgEntry?) : () -> Unit {
                            override fun invoke() {
                                onResult.invoke(cachedGuide, cachedEntry)
                            }
                        }

/*
 * Maps a fetched snapshot onto the guide-and-entry callback. An empty listings list is reported as
 * null, and a null snapshot yields two nulls.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry
import com.vellenix.plus.EpgManager.EpgListing
import com.vellenix.plus.EpgManager.FetchSnapshot

            internal class FetchGuideAndEntryFallbackCallback(private val onResult: (List<EpgListing>?, EpgEntry?) -> Unit) : (FetchSnapshot?) -> Unit {
                override fun invoke(snapshot: FetchSnapshot?) {
                    onResult.invoke(snapshot?.listings?.takeIf { it.isNotEmpty() }, snapshot?.entry)
                }
            }

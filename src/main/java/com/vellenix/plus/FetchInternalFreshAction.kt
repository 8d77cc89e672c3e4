/*
 * When run, wraps fresh entry and guide data into a new snapshot and delivers it. A null guide
 * becomes an empty list, while a null entry stays null.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry
import com.vellenix.plus.EpgManager.EpgListing
import com.vellenix.plus.EpgManager.FetchSnapshot

        internal class FetchInternalFreshAction(private val onResult: (FetchSnapshot?) -> Unit, private val freshEntry: EpgEntry?, private val freshGuide: List<EpgListing>?) : () -> Unit {
            override fun invoke() {
                onResult.invoke(FetchSnapshot(freshEntry, freshGuide ?: emptyList()))
            }
        }

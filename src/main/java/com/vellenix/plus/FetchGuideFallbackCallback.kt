/*
 * Extracts the listings from a fetched snapshot for a guide callback. It reports null both for an
 * empty list and for a null snapshot.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing
import com.vellenix.plus.EpgManager.FetchSnapshot

            internal class FetchGuideFallbackCallback(private val onResult: (List<EpgListing>?) -> Unit) : (FetchSnapshot?) -> Unit {
                override fun invoke(snapshot: FetchSnapshot?) {
                    onResult.invoke(snapshot?.listings?.takeIf { it.isNotEmpty() })
                }
            }

/*
 * Passes non-empty guide listings straight to the caller. Otherwise it retries through
 * EpgManager.fetchInternal for the channel with the stored credentials.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgListing

            internal class FetchGuideCallback(private val onResult: (List<EpgListing>?) -> Unit, private val channel: LiveItem, private val dns: String, private val user: String, private val pass: String) : (List<EpgListing>?) -> Unit {
                override fun invoke(listings: List<EpgListing>?) {
                    if (listings != null && listings.isNotEmpty()) {
                        onResult.invoke(listings)
                    } else {
                        // Both null and empty lists trigger this fallback.
                        EpgManager.fetchInternal(channel, dns, user, pass, FetchGuideFallbackCallback(onResult))
                    }
                }
            }

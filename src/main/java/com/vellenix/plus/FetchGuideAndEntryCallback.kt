/*
 * Turns a guide-listings result into a combined guide-and-entry result. When the listings are
 * absent, it falls back to a channel fetch.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry
import com.vellenix.plus.EpgManager.EpgListing

                    internal class FetchGuideAndEntryCallback(private val streamId: Int, private val onResult: (List<EpgListing>?, EpgEntry?) -> Unit, private val channel: LiveItem, private val dns: String, private val user: String, private val pass: String) : (List<EpgListing>?) -> Unit {
                        override fun invoke(listings: List<EpgListing>?) {
                            if (listings != null && listings.isNotEmpty()) {
                                // A cached entry for this stream wins. An entry is built from the
                                // listings only when none is cached.
                                val cached = EpgManager.getCachedEpg(streamId) ?: EpgManager.buildEntry(listings)
                                onResult.invoke(listings, cached)
                            } else {
                                // Null and empty lists both take this path.
                                EpgManager.fetchInternal(channel, dns, user, pass, FetchGuideAndEntryFallbackCallback(onResult))
                            }
                        }
                    }

/*
 * Delivers an already cached EPG entry, which may be null, to the result callback as a deferred
 * no-argument action.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry

                internal class FetchEpgAsyncAction(private val onResult: (EpgEntry?) -> Unit, private val cached: EpgEntry?) : () -> Unit {
                    override fun invoke() {
                        onResult.invoke(cached)
                    }
                }

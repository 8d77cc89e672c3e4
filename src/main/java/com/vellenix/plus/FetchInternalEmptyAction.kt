/*
 * Deferred action reporting that an internal fetch produced nothing, by passing a null snapshot to
 * the callback.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.FetchSnapshot

            internal class FetchInternalEmptyAction(private val onResult: (FetchSnapshot?) -> Unit) : () -> Unit {
                override fun invoke() {
                    onResult.invoke(null)
                }
            }

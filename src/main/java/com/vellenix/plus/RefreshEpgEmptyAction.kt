/*
 * Deferred action that ends an EPG refresh with no result by passing null.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry

            internal class RefreshEpgEmptyAction(private val onResult: (EpgEntry?) -> Unit) : () -> Unit {
                override fun invoke() {
                    onResult.invoke(null)
                }
            }

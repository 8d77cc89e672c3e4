/*
 * Packages one finished request's snapshot with all of its waiting callbacks as a single runnable
 * action.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.FetchSnapshot

                internal class CompleteRequestAction(private val callbacks: List<(FetchSnapshot?) -> Unit>, private val snapshot: FetchSnapshot?) : () -> Unit {
                    override fun invoke() {
                        // Callbacks run in list order and each gets the same snapshot, even when
                        // it is null.
                        for (callback in callbacks) {
                            callback.invoke(snapshot)
                        }
                    }
                }

/*
 * Adapts a snapshot callback to an entry callback. It passes on the snapshot's entry, or null when
 * the snapshot itself is null.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry
import com.vellenix.plus.EpgManager.FetchSnapshot

            internal class FetchEpgAsyncCallback(private val onResult: (EpgEntry?) -> Unit) : (FetchSnapshot?) -> Unit {
                override fun invoke(snapshot: FetchSnapshot?) {
                    onResult.invoke(snapshot?.entry)
                }
            }

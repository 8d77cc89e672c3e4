package com.vellenix.plus

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Supplies a fresh, empty CopyOnWriteArrayList of EPG entry callbacks for any integer key; the key
 * itself is unused.
 */
object PlayerActivityTvRequestUnifiedEpg2 : (Int) -> CopyOnWriteArrayList<(EpgManager.EpgEntry) -> Unit>{
    override fun invoke(p0: Int): CopyOnWriteArrayList<(EpgManager.EpgEntry) -> Unit> {
        return CopyOnWriteArrayList()
    }

}

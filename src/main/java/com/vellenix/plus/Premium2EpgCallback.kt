/*
 * Handles an EPG result for one Premium2 channel. It stores a Premium2NowItem in premium2NowItems
 * and re-renders, updates Premium2NowPrefetch, then marks the item unchecked or requests TMDB data
 * for the program. A generation mismatch with premium2NowGeneration drops stale results.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.EpgEntry
import com.vellenix.plus.HomeActivity.Premium2ChannelTarget
import com.vellenix.plus.HomeActivity.Premium2NowItem

internal class Premium2EpgCallback(
        private val activity: HomeActivity,
        private val generation: Int,
        private val target: Premium2ChannelTarget,
        private val channel: LiveItem,
        private val forceTmdb: Boolean
    ) : kotlin.jvm.functions.Function1<EpgEntry?, Unit> {
        override fun invoke(entry: EpgEntry?) {
            // Stops if the activity is inactive, finishing or destroyed, or a newer generation has
            // started.
            if (!activity.activityAtiva || activity.isFinishing || activity.isDestroyed || generation != activity.premium2NowGeneration) return
            // prog is empty when the entry or its currentProgram is null.
            val prog = entry?.currentProgram?.trim()?.orEmpty().orEmpty()
            activity.runOnUiThread {
                // Rechecked on the UI thread, since the generation may advance before the runnable
                // executes.
                if (generation != activity.premium2NowGeneration) return@runOnUiThread
                val old = activity.premium2NowItems[target.key]
                // Earlier TMDB data survives only if the trimmed program title is unchanged and no
                // forced refresh was requested; for example, a changed title clears it.
                val tmdb = if (old?.epg?.currentProgram?.trim()?.orEmpty() == prog && !forceTmdb) old?.tmdb else null
                activity.premium2NowItems[target.key] =
                    Premium2NowItem(target = target, channel = channel, epg = entry, tmdb = tmdb, epgChecked = prog.isNotBlank())
                activity.renderCanaisAgoraPremium2()
            }
            Premium2NowPrefetch.updateRuntime(activity, target.key, channel, entry, null)
            // With no program title there is nothing to look up on TMDB, so the TMDB step is
            // skipped.
            if (prog.isBlank()) {
                activity.runOnUiThread {
                    if (generation != activity.premium2NowGeneration) return@runOnUiThread
                    val current = activity.premium2NowItems[target.key] ?: return@runOnUiThread
                    activity.premium2NowItems[target.key] = current.copy(epgChecked = false)
                    activity.renderCanaisAgoraPremium2()
                }
                return
            }
            activity.carregarTmdbProgramaPremium2(
                generation = generation,
                target = target,
                channel = channel,
                epg = entry,
                program = prog,
                forceRefresh = forceTmdb
            )
        }
    }

/*
 * Runs once per process to hook every activity, so that FullscreenHelper and SingleTapHelper are
 * applied on create, start and resume. It then initialises BaseUrl, the remote config, Cast and
 * DevicePulseService in that order. Each step is wrapped in runCatching, so a failure is swallowed
 * and the later steps still run.
 */
package com.vellenix.plus.mobile

import android.app.Application
import com.google.android.gms.cast.framework.CastContext
import com.vellenix.plus.DevicePulseService
import com.vellenix.plus.FireTvCompat

class TheFullApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Reapplying on start and resume repeats the helpers each time an activity returns to the
        // foreground; the remaining callbacks do nothing.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {
                FullscreenHelper.apply(activity)
                SingleTapHelper.apply(activity)
            }

            override fun onActivityStarted(activity: android.app.Activity) {
                FullscreenHelper.apply(activity)
                SingleTapHelper.apply(activity)
            }

            override fun onActivityResumed(activity: android.app.Activity) {
                FullscreenHelper.apply(activity)
                SingleTapHelper.apply(activity)
            }

            override fun onActivityPaused(activity: android.app.Activity) = Unit
            override fun onActivityStopped(activity: android.app.Activity) = Unit
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) = Unit
            override fun onActivityDestroyed(activity: android.app.Activity) = Unit
        })

        runCatching { BaseUrl.init(this) }
        runCatching { RemoteGeneralConfig.ensureFresh(this, false) }
        // Cast is set up only on devices that FireTvCompat does not report as Fire TV.
        if (!FireTvCompat.isFireTv(this)) {
            runCatching { CastContext.getSharedInstance(this) }
        }
        runCatching { DevicePulseService.attach(this) }
    }
}

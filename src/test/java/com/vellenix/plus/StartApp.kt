package com.vellenix.plus

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher would (the MAIN/LAUNCHER activity of the manifest, the real
 * Application), lets the main looper run a few seconds, prints the visible texts of the top
 * screen and saves target/start-<mode>.png. Not part of the normal test run (surefire excludes it):
 *
 *     mvn -q test -Dtest=StartApp -Dmode=phone|television -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(StartApp.ModeRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /** Runs only the method named by -Dmode (phone by default). */
    class ModeRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
        override fun getChildren(): List<FrameworkMethod> =
            super.getChildren().filter { it.name == System.getProperty("mode", "phone") }
    }

    @Test
    fun phone() = start("phone")

    @Test
    @Config(qualifiers = "television")
    fun television() {
        // The qualifier sets the configuration only; a TV also reports the leanback feature (read
        // by DeviceExperienceManager when the boot gate picks the side).
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        start("television")
    }

    private fun start(mode: String) {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        println("[$mode] launcher: ${launch.component?.className} (Application: ${app.javaClass.name})")

        // Robolectric does not follow startActivity by itself: each started screen is built here,
        // until nothing new is started.
        var top = build(launch)
        repeat(12) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val next = shadowOf(app).nextStartedActivity ?: return@repeat
            println("[$mode] started: ${next.component?.className}")
            top = build(next)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        println("[$mode] top screen: ${top.javaClass.name}${if (top.isFinishing) " (finishing)" else ""}")
        val decor = top.window.decorView
        texts(decor).forEach { println("[$mode]   | $it") }
        println("[$mode] screenshot: ${screenshot(decor, File("target/start-$mode.png")).path}")
    }

    private fun build(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(decor: View, out: File): File {
        val dm = decor.resources.displayMetrics
        if (decor.width == 0 || decor.height == 0) {
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY),
            )
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}

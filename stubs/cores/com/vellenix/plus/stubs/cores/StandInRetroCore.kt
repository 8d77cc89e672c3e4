/*
 * Stand-in for the native emulator core behind com.vellenix.plus.NativeRetroCore (the JNI bridge
 * libnative_retro_bridge.so and the libretro core .so files), which no served package provides.
 * It is a Robolectric shadow, compiled with the tests: with
 * @Config(instrumentedPackages = ["com.vellenix.plus.NativeRetroCore"], shadows = [StandInRetroCore::class])
 * Robolectric turns System.loadLibrary into a no-op and this class answers the native calls: the
 * four supported cores count as present, and a running game gives a plain 256x224 picture whose
 * colour changes each frame, no sound, and records the buttons it receives.
 */
package com.vellenix.plus.stubs.cores

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.vellenix.plus.NativeRetroCore", isInAndroidSdk = false)
class StandInRetroCore {
    companion object {
        private val CORES = setOf("ps1", "snes", "megadrive", "gba")
        val frames = AtomicInteger()
        val romPaths = mutableListOf<String>()
        val buttons = mutableListOf<Triple<Int, Int, Boolean>>()

        fun reset() {
            frames.set(0)
            synchronized(romPaths) { romPaths.clear() }
            synchronized(buttons) { buttons.clear() }
        }
    }

    @Implementation
    fun coreAvailable(context: Context, coreName: String): Boolean = coreName in CORES

    @Implementation
    fun corePath(context: Context, coreName: String): String = if (coreName in CORES) "stand-in/$coreName" else ""

    @Implementation
    fun nativeCreate(
        corePath: String, romPath: String, saveDir: String, systemDir: String,
        lowMemory: Boolean, requestedPlayers: Int, allowHardwareRender: Boolean
    ): Long {
        synchronized(romPaths) { romPaths.add(romPath) }
        return 1L
    }

    @Implementation
    fun nativeRunFrame(handle: Long, pixels: IntArray, width: Int, height: Int): Int {
        val n = frames.incrementAndGet()
        pixels.fill(0xFF000000.toInt() or ((n * 4) and 0xFF shl 8))
        return 1
    }

    @Implementation fun nativeReadAudio(handle: Long, outSamples: ShortArray, maxSamples: Int): Int = 0
    @Implementation fun nativeClearAudio(handle: Long) = Unit
    @Implementation fun nativeSetButton(handle: Long, button: Int, pressed: Boolean) = nativeSetButtonForPlayer(handle, 0, button, pressed)

    @Implementation
    fun nativeSetButtonForPlayer(handle: Long, player: Int, button: Int, pressed: Boolean) {
        synchronized(buttons) { buttons.add(Triple(player, button, pressed)) }
    }

    @Implementation fun nativeSetAnalogForPlayer(handle: Long, player: Int, stick: Int, x: Float, y: Float) = Unit
    @Implementation fun nativeReset(handle: Long) = Unit
    @Implementation fun nativeSerialize(handle: Long): ByteArray? = null
    @Implementation fun nativeUnserialize(handle: Long, state: ByteArray): Boolean = false
    @Implementation fun nativeGetFrameWidth(handle: Long): Int = 256
    @Implementation fun nativeGetFrameHeight(handle: Long): Int = 224
    @Implementation fun nativeGetFps(handle: Long): Float = 60f
    @Implementation fun nativeGetSampleRate(handle: Long): Int = 44100
    @Implementation fun nativeDestroy(handle: Long) = Unit
    @Implementation fun nativeLastError(): String = ""
}

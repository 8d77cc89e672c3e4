/*
 * Keeps mobile data apart by prefixing SharedPreferences names with "mobile_experience_". It also
 * uses a "mobile_experience" subfolder under the files and cache directories, creating it on each
 * access.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.content.SharedPreferences
import java.io.File

fun Context.mobileSharedPreferences(name: String, mode: Int): SharedPreferences =
    getSharedPreferences("mobile_experience_$name", mode)

val Context.mobileFilesDir: File
    get() = File(filesDir, "mobile_experience").also { it.mkdirs() }

val Context.mobileCacheDir: File
    get() = File(cacheDir, "mobile_experience").also { it.mkdirs() }

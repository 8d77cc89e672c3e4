/*
 * Each call builds a new single-thread executor whose one worker is named "movies-metadata" at
 * minimum priority, so tasks run one at a time in submission order.
 */
package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object MetadataExecutor : Lambda<ExecutorService>(0), Function0<ExecutorService> {
  override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "movies-metadata").apply { priority = Thread.MIN_PRIORITY } }
}

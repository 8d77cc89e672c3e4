package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object IoExecutor : Lambda<ExecutorService>(0), Function0<ExecutorService> {
  /**
   * One thread means IO tasks run in submission order, never concurrently.
   */
  override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "movies-io").apply { priority = Thread.NORM_PRIORITY } }
}

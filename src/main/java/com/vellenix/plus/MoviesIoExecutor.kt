package com.vellenix.plus

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object MoviesIoExecutor : Function0<ExecutorService> {
  /**
   * One thread means IO tasks run in submission order, never concurrently.
   */
  override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "movies-io").apply { priority = Thread.NORM_PRIORITY } }
}

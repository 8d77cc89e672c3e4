package com.vellenix.plus

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The 24 h catalogue refresh is scheduled through WorkManager and re-armed at boot. */
@RunWith(RobolectricTestRunner::class)
class Catalog24hScheduleTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    // Robolectric creates manifest providers only on first use: opening the androidx.startup
    // provider the manifest declares lets it initialise WorkManager as on a device.
    private val workManager: WorkManager = run {
        context.contentResolver.acquireContentProviderClient("${context.packageName}.androidx-startup")?.close()
        WorkManager.getInstance(context)
    }

    private fun trabalhos(nome: String): List<WorkInfo> =
        workManager.getWorkInfosForUniqueWork(nome).get(10, TimeUnit.SECONDS)

    @Test
    fun agendaOWorkerDe24hEReagendaNoBoot() {
        Catalog24hWorkScheduler.ensureScheduled(context)
        val periodico = trabalhos("thefull_catalog_24h").single()
        assertEquals(WorkInfo.State.ENQUEUED, periodico.state)
        assertEquals(TimeUnit.HOURS.toMillis(24), periodico.periodicityInfo?.repeatIntervalMillis)
        assertEquals(emptyList<WorkInfo>(), trabalhos("thefull_catalog_24h_catchup"))

        // Depois de um reinício nada está agendado; com a atualização pendente, o boot re-arma
        // o periódico e pede a execução de recuperação.
        workManager.cancelAllWork().result.get(10, TimeUnit.SECONDS)
        workManager.pruneWork().result.get(10, TimeUnit.SECONDS)
        assertEquals(emptyList<WorkInfo>(), trabalhos("thefull_catalog_24h"))
        context.getSharedPreferences("iptv", 0).edit().putBoolean("db_auto_update_due", true).commit()

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(WorkInfo.State.ENQUEUED, trabalhos("thefull_catalog_24h").single().state)
        assertEquals(WorkInfo.State.ENQUEUED, trabalhos("thefull_catalog_24h_catchup").single().state)
    }
}

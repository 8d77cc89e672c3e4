/*
 * Shows a dialog where the user confirms a file name and network option for a media URL, then
 * hands the download to the system DownloadManager, which saves it in the public Downloads folder.
 * showDownloadDialog checks the URL and the storage and notification permissions, then fills the
 * dialog and wires its start button. On start, the name is cleaned and, unless replace is checked,
 * given a numeric suffix so it does not clash with an existing file. enqueue then builds the
 * request and records the returned id in the "downloads" preferences and in DownloadTracker. No
 * state is shared between calls beyond the two request-code constants.
 */
package com.vellenix.plus.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.vellenix.plus.R
import java.io.File
import java.text.DecimalFormat
import java.util.Locale

object MediaDownloadHelper {
    /**
     * Request codes for requestPermissions; nothing here resumes the download after a grant, so
     * the user must tap download again, as the toast in ensureWritePermission says.
     */
    private const val REQ_WRITE_DOWNLOAD = 8721
    private const val REQ_NOTIFY_DOWNLOAD = 8722

    /**
     * url is trimmed before use, and the payload is copied with the trimmed URL before enqueueing;
     * a blank defaultFileName falls back to title.
     */
    data class DownloadPayload(
        val title: String,
        val url: String,
        val poster: String,
        val mediaType: String,
        val description: String = "Baixando mídia...",
        val defaultFileName: String = ""
    )

    fun showDownloadDialog(activity: Activity, payload: DownloadPayload) {
        val safeUrl = payload.url.trim()
        /**
         * Only blank input is rejected here; a malformed non-blank URL fails later in enqueue,
         * which shows the exception message.
         */
        if (safeUrl.isBlank()) {
            Toast.makeText(activity, "URL inválida", Toast.LENGTH_SHORT).show()
            return
        }

        /**
         * Below Android 10 the dialog does not open until write access is granted; the
         * notification request that follows never blocks.
         */
        if (!ensureWritePermission(activity)) return
        requestNotificationPermissionIfNeeded(activity)

        val view = LayoutInflater.from(activity).inflate(R.layout.mobile_dialog_media_download, null, false)
        AppAccentManager.applyToView(view)

        val imgPoster = view.findViewById<ImageView>(R.id.mobile_imgMediaPoster)
        val txtTitle = view.findViewById<TextView>(R.id.mobile_txtMediaTitle)
        val txtUrl = view.findViewById<TextView>(R.id.mobile_txtDownloadUrl)
        val edtFileName = view.findViewById<EditText>(R.id.mobile_edtFileName)
        val txtSavePath = view.findViewById<TextView>(R.id.mobile_txtSavePath)
        val txtFreeSpace = view.findViewById<TextView>(R.id.mobile_txtFreeSpace)
        val chkReplace = view.findViewById<CheckBox>(R.id.mobile_chkReplace)
        val chkWifiOnly = view.findViewById<CheckBox>(R.id.mobile_chkWifi)
        val btnCancel = view.findViewById<TextView>(R.id.mobile_btnCancelDownload)
        val btnStart = view.findViewById<TextView>(R.id.mobile_btnStartDownload)

        txtTitle.text = payload.title.ifBlank { "Sem título" }
        txtUrl.text = compactUrl(safeUrl)

        /**
         * Same folder that setDestinationInExternalPublicDir writes into, so the existence checks
         * in resolveFileName look at the real target.
         */
        val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        txtSavePath.text = "Pasta: ${publicDir.absolutePath}"
        txtFreeSpace.text = "Espaço livre: ${formatBytes(publicDir.freeSpace)}"

        /**
         * Example: title "Meu Filme: Parte 2" with a URL ending in ".mkv" gives "Meu Filme_ Parte
         * 2.mkv".
         */
        edtFileName.setText(buildSafeFileName(payload.defaultFileName.ifBlank { payload.title }, safeUrl))

        /**
         * Load failures fall back through error(); the catch covers exceptions thrown while
         * starting the request, such as for a destroyed activity.
         */
        try {
            if (payload.poster.isNotBlank()) {
                Glide.with(activity)
                    .load(payload.poster)
                    .override(activity.dp(96), activity.dp(138))
                    .dontAnimate()
                    .placeholder(R.drawable.mobile_ic_capa)
                    .error(R.drawable.mobile_ic_capa)
                    .into(imgPoster)
            } else {
                imgPoster.setImageResource(R.drawable.mobile_ic_capa)
            }
        } catch (_: Exception) {
            imgPoster.setImageResource(R.drawable.mobile_ic_capa)
        }

        val dialog = AlertDialog.Builder(activity, R.style.Mobile_DialogThemePremium)
            .setView(view)
            .create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnStart.setOnClickListener {
            // The name is read at click time, so the user's edits replace the suggested name.
            val requestedName = edtFileName.text?.toString()?.trim().orEmpty()
            if (requestedName.isBlank()) {
                Toast.makeText(activity, "Digite o nome do arquivo", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Name clashes are checked only at this moment; with replace checked, the cleaned name
            // is used as is.
            val finalName = resolveFileName(publicDir, requestedName, chkReplace.isChecked)
            // When enqueue fails, the dialog stays open so the user can change the name or option
            // and retry; enqueue has already shown the error toast.
            if (enqueue(activity, payload.copy(url = safeUrl), finalName, chkWifiOnly.isChecked)) {
                dialog.dismiss()
                Toast.makeText(activity, "Download iniciado", Toast.LENGTH_SHORT).show()
                try { activity.startActivity(Intent(activity, DownloadsActivity::class.java)) } catch (_: Exception) {}
            }
        }

        dialog.show()
        try {
            // Sizing happens after show(), once the window exists; the width is 92% of the screen,
            // so 1080 px becomes 993 px.
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.92f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (_: Exception) {}
    }

    /**
     * Returns true only after the request is queued and both records are written. Any exception
     * gives a toast and false; this includes a URL scheme that DownloadManager.Request rejects.
     */
    private fun enqueue(activity: Activity, payload: DownloadPayload, fileName: String, wifiOnly: Boolean): Boolean {
        return try {
            val request = DownloadManager.Request(Uri.parse(payload.url))
                .setTitle(payload.title.ifBlank { fileName })
                .setDescription(payload.description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(!wifiOnly)
                .setAllowedOverRoaming(!wifiOnly)
                .addRequestHeader("User-Agent", "Mozilla/5.0")
                .addRequestHeader("Accept", "*/*")
                .addRequestHeader("Connection", "keep-alive")
            // Wi-Fi-only mode is enforced here and also by disallowing metered and roaming
            // networks above.
            if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI) else request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            mimeTypeFor(fileName)?.let { request.setMimeType(it) }
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = manager.enqueue(request)
            // Keyed by file name, so a later download with the same name overwrites the stored id.
            activity.mobileSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putLong(fileName, id).apply()
            DownloadTracker.save(activity, id, fileName, payload.title, payload.poster, payload.url, payload.mediaType)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Erro ao iniciar download: ${e.message ?: "verifique o link"}", Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun ensureWritePermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true
        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_WRITE_DOWNLOAD)
        Toast.makeText(activity, "Permita o armazenamento e toque em baixar novamente", Toast.LENGTH_LONG).show()
        return false
    }

    private fun requestNotificationPermissionIfNeeded(activity: Activity) {
        // POST_NOTIFICATIONS exists only from Android 13; the result is not awaited, so the
        // download goes ahead either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        try {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY_DOWNLOAD)
            }
        } catch (_: Exception) {}
    }

    private fun buildSafeFileName(base: String, url: String): String {
        // extensionFromUrl never returns blank, so the suffix is always one of its known types; it
        // is appended unless the cleaned name already ends with it, ignoring case.
        val ext = extensionFromUrl(url).ifBlank { "mp4" }
        val cleanBase = sanitizeName(base).ifBlank { "video" }
        return if (cleanBase.lowercase().endsWith(".$ext")) cleanBase else "$cleanBase.$ext"
    }

    private fun resolveFileName(dir: File, requested: String, replace: Boolean): String {
        // A name with no extension first gets ".mp4", so "aula" becomes "aula.mp4".
        val safe = sanitizeFileNameKeepExtension(if (requested.substringAfterLast('.', "").isBlank()) "$requested.mp4" else requested)
        if (replace) return safe
        if (!File(dir, safe).exists()) return safe
        // Append _2, _3, ... until the name is free in the target folder
        val base = safe.substringBeforeLast('.')
        val ext = safe.substringAfterLast('.', "mp4")
        var count = 2
        // Example: if "aula.mp4" and "aula_2.mp4" exist, the loop stops at 3 and returns
        // "aula_3.mp4".
        while (File(dir, "${base}_$count.$ext").exists()) count++
        return "${base}_$count.$ext"
    }

    private fun extensionFromUrl(url: String): String {
        return try {
            val path = Uri.parse(url).path ?: ""
            val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
            // Only these six containers are kept; a missing or other extension maps to "mp4". Any
            // query string is not part of the path, so "/video?x=1.mkv" also gives "mp4".
            when (ext) {
                "mp4", "mkv", "m3u8", "ts", "mov", "avi" -> ext
                else -> "mp4"
            }
        } catch (_: Exception) { "mp4" }
    }

    /**
     * Keeps ASCII letters, digits, the À–ÿ range, dot, underscore, space and hyphen, and turns
     * every other character into an underscore. Runs of underscores then collapse, leading and
     * trailing underscores, spaces and dots are trimmed, and the result is cut to 90 characters.
     */
    private fun sanitizeName(raw: String): String = raw.trim()
        .replace(Regex("[^A-Za-z0-9À-ÿ._ -]"), "_")
        .replace(Regex("_+"), "_")
        .trim('_', ' ', '.')
        .take(90)

    private fun sanitizeFileNameKeepExtension(raw: String): String {
        // The base is cleaned without its extension, and the extension is lowercased and stripped
        // to a–z and 0–9, so "Aula 1.MP4!" becomes "Aula 1.mp4".
        val base = sanitizeName(raw.substringBeforeLast('.')).ifBlank { "video" }
        val ext = raw.substringAfterLast('.', "mp4").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").ifBlank { "mp4" }
        return "$base.$ext"
    }

    private fun compactUrl(url: String): String = try {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty()
        val last = uri.pathSegments.lastOrNull().orEmpty()
        if (host.isNotBlank()) "$host/.../$last" else url
    } catch (_: Exception) { url }

    /**
     * A null result means the request gets no explicit MIME type.
     */
    private fun mimeTypeFor(fileName: String): String? = when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        else -> null
    }

    /**
     * Uses powers of 1024 with at most one decimal, so 1,610,612,736 bytes shows as "1.5 GB"; the
     * separator follows the default locale.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "--"
        val df = DecimalFormat("#.#")
        val value = bytes.toDouble()
        return when {
            value >= 1024 * 1024 * 1024 -> "${df.format(value / (1024 * 1024 * 1024))} GB"
            value >= 1024 * 1024 -> "${df.format(value / (1024 * 1024))} MB"
            value >= 1024 -> "${df.format(value / 1024)} KB"
            else -> "$bytes B"
        }
    }

    /**
     * Truncates to whole pixels, so at density 2.75, 138 dp gives 379 px.
     */
    private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

package com.vellenix.plus

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileNotFoundException

/**
 * Expoe somente as capas usadas no Google TV, em modo somente leitura.
 */
class GoogleTvArtworkProvider : ContentProvider() {

    /**
     * Returns true with no setup, since each request resolves its file on demand.
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? {
        // Only URIs that resolve to a stored file get a MIME type.
        return if (resolveFile(uri) != null) "image/jpeg" else null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Somente leitura")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "w" or "rw", is refused.
        if (mode != "r") throw FileNotFoundException("Somente leitura")
        val file = resolveFile(uri) ?: throw FileNotFoundException("Capa não encontrada")
        // The caller owns the returned descriptor and closes it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun resolveFile(uri: Uri): File? {
        // getContext is null until the provider is attached, so no file can resolve before then.
        val context = context ?: return null
        if (uri.authority != authority(context)) return null

        val segments = uri.pathSegments
        // The path must be exactly art/<name>: "/art/x.jpg" passes, while "/art/a/x.jpg" or
        // "/other/x.jpg" yields null.
        if (segments.size != 2 || segments[0] != PATH) return null

        return GoogleTvArtworkStore.fileForName(context, segments[1])
    }

    companion object {
        private const val PATH = "art"

        /**
         * For package "com.vellenix.plus" this gives "com.vellenix.plus.googletv.artwork", which
         * resolveFile compares against every incoming URI.
         */
        fun authority(context: Context): String =
            "${context.packageName}.googletv.artwork"

        /**
         * appendPath encodes fileName as one segment, so it comes back whole as segments[1] in
         * resolveFile.
         */
        fun uriFor(context: Context, fileName: String): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(PATH)
                .appendPath(fileName)
                .build()
        }
    }
}

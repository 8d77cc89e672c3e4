/*
 * Loads a photo file into the activity's profile image view as a circular crop.
 */
package com.vellenix.plus

import com.bumptech.glide.Glide
import java.io.File

internal class ProfilePhotoLoadAction(
    private val activity: GoogleTvSettingsActivity,
    private val file: File
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no image view is attached.
        val imageView = activity.profileImageView ?: return
        // Clears any tint and adds a 3 dp inset before Glide loads; any exception is swallowed.
        runCatching {
            imageView.colorFilter = null
            val inset = activity.dp(3)
            imageView.setPadding(inset, inset, inset, inset)
            Glide
                .with(activity)
                .load(file)
                .circleCrop()
                .into(imageView)
        }
    }
}

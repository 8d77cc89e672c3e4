/*
 * Shows a given message as a long toast, then reloads the profile photo if the profile detail is
 * open and its image view exists.
 */
package com.vellenix.plus

import android.widget.Toast

internal class ProfilePhotoMessageAction(
    private val activity: GoogleTvSettingsActivity,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        if (activity.currentDetail == "profile") {
            val imageView = activity.profileImageView
            if (imageView != null) {
                activity.loadProfilePhoto(imageView)
            }
        }
    }
}

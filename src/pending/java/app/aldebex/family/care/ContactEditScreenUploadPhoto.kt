/*
 * A callback object that passes each PreparedPhoto it receives straight to the view model's
 * uploadPhoto.
 */
package app.aldebex.family.care

import app.aldebex.family.media.PreparedPhoto

private class ContactEditScreenUploadPhoto(private val viewModel: ContactEditViewModel) : (PreparedPhoto) -> Unit {
    override fun invoke(photo: PreparedPhoto) {
        viewModel.uploadPhoto(photo)
    }
}

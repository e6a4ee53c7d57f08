/*
 * Handles a demo media upload: checks the purpose against the caller's grants, records metadata
 * with the byte size and uploader, keeps the bytes under the new id, and returns the metadata or a
 * 403 naming the scope that was missing.
 */
package app.aldebex.family.demo

import app.aldebex.model.EditMode
import app.aldebex.model.GrantSet
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.Scope
import app.aldebex.network.ApiResult

internal suspend fun DemoFamilyBackend.uploadMedia(
    meta: MediaUploadMeta,
    bytes: ByteArray,
    s: DemoSenior,
    g: GrantSet,
): ApiResult<MediaMeta> {
    // Holds the scope that blocks this upload, or null when the grants allow it; a photo check-in
    // always yields a scope here and so is refused.
    val needed: Scope? = when (meta.purpose) {
        MediaPurpose.ALBUM, MediaPurpose.VOICE_NOTE ->
            Scope.ALBUM_SEND.takeIf { !g.isOn(it) }

        MediaPurpose.CONTACT_PHOTO ->
            Scope.CONTACTS_EDIT.takeIf { g.editMode(it) == EditMode.OFF }

        MediaPurpose.MEDICATION_PHOTO ->
            Scope.MEDS_EDIT.takeIf { g.editMode(it) == EditMode.OFF }

        MediaPurpose.PHOTO_CHECKIN -> Scope.PHOTO_REQUEST
    }
    if (needed != null) return fail(403, "scope_denied", needed)
    val m = MediaMeta(
        id = nextId("med"),
        seniorId = s.id,
        kind = meta.kind,
        purpose = meta.purpose,
        mimeType = meta.mimeType,
        sizeBytes = bytes.size.toLong(),
        uploadedBy = meActor(),
        createdAt = now(),
        widthPx = meta.widthPx,
        heightPx = meta.heightPx,
        durationMs = meta.durationMs,
    )
    uploads[m.id] = bytes
    // Only album photos and voice notes join the senior's media list, inserted at the front so the
    // newest comes first.
    if (meta.purpose == MediaPurpose.ALBUM || meta.purpose == MediaPurpose.VOICE_NOTE) {
        s.media.add(0, m)
    }
    return ApiResult.Success(m)
}

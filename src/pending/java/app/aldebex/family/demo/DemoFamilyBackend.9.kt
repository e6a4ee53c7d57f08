package app.aldebex.family.demo

import android.content.Context
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.AlbumPolicy
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyMessage
import app.aldebex.model.FamilyUser
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaSource
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.Page
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.UploadStatus
import app.aldebex.network.ApiResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-memory FamilyBackend that also implements DemoControls; reviewDelayMs defaults to 1800 ms.
 */
class DemoFamilyBackend(
    private val context: Context,
    private val plan: DemoPlan,
    /** Review in çok hızlı yanıtlanmasın diye. */
    private val reviewDelayMs: Long = 1800,
) : FamilyBackend, DemoControls {

    // -- İlan teklifleri ----------------------------------------------------------

    override suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal> =
        onSenior(seniorId) { s, _ ->
            val i = s.proposals.indexOfFirst { it.id == proposalId && it.createdBy == user.id }
            // Only proposals created by the current user match, so anyone else's proposal is
            // reported as 404.
            if (i < 0) return@onSenior fail(404, "not_found")
            // A proposal already in a final status cannot be cancelled again and gets 409 instead.
            if (s.proposals[i].status.isFinal) return@onSenior fail(409, "already_decided")
            s.proposals[i] = s.proposals[i].copy(status = ProposalStatus.CANCELLED, decidedAtMs = now(), updatedAtMs = now())
            addEvent(s, meActor(), EventPayload.ProposalDecided(proposalId, ProposalStatus.CANCELLED, user.displayName, user.id))
            ApiResult.Success(s.proposals[i])
        }

    // -- Mesajlaşma -------------------------------------------------------------

    override suspend fun sendMessage(
        seniorId: String,
        request: SendMessageRequest,
    ): ApiResult<FamilyMessage> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALBUM_SEND)) return@onSenior fail(403, "scope_denied", Scope.ALBUM_SEND)
        // TEXT is checked by its text and every other kind by its mediaId.
        when (request.kind) {
            MessageKind.TEXT -> {
                val text = request.text
                // Text must be non-blank and at most 500 characters; 501 characters gives 400.
                if (text.isNullOrBlank() || text.length > 500) return@onSenior fail(400, "validation_failed")
            }
            else -> {
                val mediaId = request.mediaId
                // The mediaId must be held in uploads or belong to this senior's media.
                if (mediaId == null || !(uploads.containsKey(mediaId) || s.media.any { it.id == mediaId })) {
                    return@onSenior fail(400, "validation_failed")
                }
            }
        }
        val m = FamilyMessage(
            id = nextId("msg"), seniorId = s.id, direction = MessageDirection.TO_SENIOR,
            kind = request.kind, senderId = user.id, senderName = user.displayName,
            text = request.text, mediaId = request.mediaId, durationMs = request.durationMs,
            sentAtMs = now(),
        )
        // New messages go to the front, so pages list newest first.
        s.messages.add(0, m)
        addEvent(s, meActor(), EventPayload.MessageSent(m.id, m.kind, m.direction, user.displayName))
        // Delivery runs after this call returns, so the caller gets the message before it is
        // delivered.
        scope.launch { deliverMessage(s, m) }
        ApiResult.Success(m)
    }

    /**
     * Pages over a copy so messages added meanwhile do not shift the result.
     */
    override suspend fun messages(
        seniorId: String,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<FamilyMessage>> = onSenior(seniorId) { s, _ ->
        ApiResult.Success(page(s.messages.toList(), cursor, limit))
    }

    // -- Medya ----------------------------------------------------------------------

    override suspend fun media(
        seniorId: String,
        purpose: MediaPurpose?,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<MediaMeta>> = onSenior(seniorId) { s, _ ->
        val items = s.media.filter { purpose == null || it.purpose == purpose }
        ApiResult.Success(page(items, cursor, limit))
    }

    override suspend fun upload(
        meta: MediaUploadMeta,
        bytes: ByteArray,
        fileName: String,
    ): ApiResult<MediaMeta> {
        // Without a seniorId no state is touched.
        val seniorId = meta.seniorId ?: return fail(400, "validation_failed")
        return onSenior(seniorId) { s, _ ->
            val now = now()
            // Starts as PROCESSING with PENDING album policy and the senior's current
            // accessVersion; takenAtMs defaults to upload time.
            val m = MediaMeta(
                id = nextId("upl"), seniorId = s.id, kind = meta.kind, purpose = meta.purpose,
                status = UploadStatus.PROCESSING,
                takenAtMs = meta.takenAtMs ?: now, source = MediaSource.FAMILY,
                uploadedById = user.id, uploadedByName = user.displayName,
                albumPolicy = AlbumPolicy.PENDING, accessVersion = s.accessVersion, createdAtMs = now,
            )
            s.media.add(0, m)
            uploads[m.id] = bytes
            addEvent(s, meActor(), EventPayload.UploadAdded(m))
            scope.launch {
                delay(plan.uploadProcessingMs)
                // The item may have been removed during the delay.
                val processed = s.media.firstOrNull { it.id == m.id } ?: return@launch
                // Only a still-PROCESSING item becomes READY; any other status is left as is.
                if (processed.status != UploadStatus.PROCESSING) return@launch
                s.media[s.media.indexOf(processed)] = processed.copy(status = UploadStatus.READY)
                addEvent(s, meActor(), EventPayload.UploadReady(m, UploadStatus.READY))
            }
            ApiResult.Success(m)
        }
    }

    override suspend fun download(mediaId: String): ApiResult<ByteArray> {
        latency()
        // Uploaded bytes come first, then cached generated bytes, and loadBytes only runs when
        // both miss.
        uploads[mediaId]?.let { return ApiResult.Success(it) }
        generated[mediaId]?.let { return ApiResult.Success(it) }
        // İlk istekte üretilir, önbelleklenir.
        val bytes = withContext(Dispatchers.Default) { loadBytes(mediaId) }
            ?: return fail(404, "not_found")
        generated[mediaId] = bytes
        return ApiResult.Success(bytes)
    }

    // -- İç durum ----------------------------------------------------------------

    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val generated = ConcurrentHashMap<String, ByteArray>()
    /**
     * Reading either before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var user: FamilyUser
}

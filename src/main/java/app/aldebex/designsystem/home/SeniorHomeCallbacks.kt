package app.aldebex.designsystem.home

import app.aldebex.model.TileId

/**
 * Action callbacks for the senior home screen. Every callback defaults to a no-op.
 */
data class SeniorHomeCallbacks(
    val onTile: (TileId) -> Unit = {},
    val onMic: () -> Unit = {},
    /** SOS triggered. */
    val onSos: () -> Unit = {},
    /** Cancel a running SOS hold. */
    val onSosCancel: () -> Unit = {},
    val onProposal: () -> Unit = {},
    /** Open messages. */
    val onMessage: () -> Unit = {},
    /** Open the location badge detail. */
    val onLocationBadge: () -> Unit = {},
    val onMore: () -> Unit = {},
    /** Reports a notice by its id. */
    val onNotice: (noticeId: String) -> Unit = {},
    /** Reports the choice picked in a notice. */
    val onNoticeChoice: (noticeId: String, choiceId: String) -> Unit = { _, _ -> },
)

/*
 * Closed set of outcomes: sent with its SosEvent, refused with the ApiResult, or queued.
 */
package app.aldebex.family.data.repo

import app.aldebex.model.SosEvent
import app.aldebex.network.ApiResult

sealed interface AckResult {
    data class Sent(val sos: SosEvent) : AckResult

    data class Refused(val result: ApiResult<SosEvent>) : AckResult

    data object Queued : AckResult
}

package app.aldebex.family.timeline

import app.aldebex.family.core.UiText

/** 1 イベント分の表示データ。*/
data class EventLine(
    val visual: EventVisual,
    val tone: Tone,
    val title: UiText,
    val detail: UiText? = null
)

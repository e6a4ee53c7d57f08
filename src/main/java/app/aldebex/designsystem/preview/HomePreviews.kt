package app.aldebex.designsystem.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import app.aldebex.designsystem.components.MicState
import app.aldebex.designsystem.home.MessageCard
import app.aldebex.designsystem.home.ProposalCard
import app.aldebex.designsystem.home.SeniorHomeCallbacks
import app.aldebex.designsystem.home.SeniorHomeLayout
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.designsystem.theme.FamilyTheme
import app.aldebex.model.Blueprint
import app.aldebex.model.TileId

/** Demo state with a pending proposal, a new message and a tile badge. */
private val richState = SeniorHomeState.demo().copy(
    proposal = ProposalCard("علی", "افزودن مخاطب «دکتر رضایی»"),
    message = MessageCard("مریم", "عکس تازه فرستاد"),
    tileBadges = mapOf(TileId.MEDS to "۱"),
)

/** Renders the senior home for [bp] inside its own theme, with no-op callbacks. */
@Composable
private fun HomeOn(bp: Blueprint, state: SeniorHomeState = SeniorHomeState.demo()) {
    // Theme and layout take the same blueprint, so each preview shows one profile consistently.
    AldebexTheme(bp) {
        SeniorHomeLayout(bp, state, SeniorHomeCallbacks(), interactive = false)
    }
}

@Preview(name = "Molouk — Mature, shy (the tile broom)", locale = "fa-IR", showBackground = true)
@Composable
fun HomeMoloukPreview() = HomeOn(DemoBlueprints.molouk)

/**
 * Reza gets richState, so the terse layout is seen with a proposal, a message and a badge at once.
 */
@Preview(name = "Reza — Expert (terse)", locale = "fa-IR", showBackground = true)
@Composable
fun HomeRezaPreview() = HomeOn(DemoBlueprints.reza, richState)

@Preview(name = "Hossein — Colorblind (shapes + deuteranopia)",
         locale = "fa-IR", showBackground = true)
/**
 * Overrides only the messages tile's unread badge, so the state otherwise matches the Molouk
 * preview.
 */
@Composable
fun HomeHosseinPreview() = HomeOn(DemoBlueprints.hossein,
    SeniorHomeState.demo().copy(tileBadges = mapOf(TileId.MESSAGE to "۶")))

@Preview(name = "Parvin — Blind-capable, reading (audiobook assumed)",
         locale = "fa-IR", showBackground = true)
/**
 * Overrides mic state, level and caption together so the listening view has content to show.
 */
@Composable
fun HomeParvinPreview() = HomeOn(
    DemoBlueprints.parvin,
    SeniorHomeState.demo().copy(micState = MicState.LISTENING, micLevel = 0.7f,
        caption = "سلام پروین\u200cخانم. صبح بخیر."),
)

@Preview(name = "Family app — live dashboard", locale = "fa-IR", showBackground = true)
@Composable
fun FamilyLivePreview() = FamilyTheme(false) { }

@Preview(name = "Cover blueprint", locale = "fa-IR", showBackground = true)
@Composable
fun BrandPreview() = AldebexTheme(Blueprint()) { }

@Preview(name = "Components — every senior primitive", locale = "fa-IR", showBackground = true)
@Composable
fun ComponentsPreview() = AldebexTheme(DemoBlueprints.reza) { }

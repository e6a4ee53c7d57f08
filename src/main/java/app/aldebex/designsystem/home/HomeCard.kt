/*
 * Sealed set of home card kinds, each wrapping one model, so a when over them can be exhaustive.
 */
package app.aldebex.designsystem.home

sealed interface HomeCard {
  data class Message(val card: MessageCard) : HomeCard
  data class Notice(val notice: HomeNotice) : HomeCard
  data class Proposal(val card: ProposalCard) : HomeCard
}

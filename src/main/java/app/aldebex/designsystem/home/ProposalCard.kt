package app.aldebex.designsystem.home

/** A pending proposal: who sent it and a summary of it. */
data class ProposalCard(val fromName: String, val summary: String)

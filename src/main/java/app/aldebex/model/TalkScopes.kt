package app.aldebex.model

/** The scopes a talk draws on. */
object TalkScopes {
  val ALL: Set<Scope> = setOf(Scope.VOICE_PTT, Scope.CALL_DIRECT)
  val IDS: Set<String> = ALL.map { it.id }.toSet()

  /**
   * Any mode other than PTT maps to CALL_DIRECT.
   */
  fun of(mode: TalkMode): Scope =
      if (mode == TalkMode.PTT) Scope.VOICE_PTT else Scope.CALL_DIRECT

  fun isTalk(scope: Scope): Boolean = scope in ALL

  /**
   * The talk scopes asked for on an active link but not yet granted, in declaration
   * order. Empty for a link that is not active.
   */
  fun pendingAsks(link: Link, now: Long? = null): List<Scope> {
    if (link.status != LinkStatus.ACTIVE) return emptyList()
    // Grants are checked at now; asks are checked with no time.
    val granted = GrantSet(link.grants, now)
    val asked = GrantSet(link.requestedGrants)
    // Sorting by ordinal keeps declaration order whatever the set's order.
    return ALL.filter { asked.isOn(it) && !granted.isOn(it) }.sortedBy { it.ordinal }
  }
}

package app.aldebex.family.gift

/** A rule the gift draft currently breaks. */
enum class GiftProblem { ADDRESS_MISSING, ADDRESS_TOO_LONG, RELATION_MISSING,
    /**
     * The contact rules flag both too few and too many entries, plus any incomplete one.
     */
    TOO_FEW_CONTACTS, TOO_MANY_CONTACTS, CONTACT_INCOMPLETE, EMERGENCY_MISSING }

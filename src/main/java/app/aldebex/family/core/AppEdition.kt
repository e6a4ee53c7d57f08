package app.aldebex.family.core

import app.aldebex.family.BuildConfig
import app.aldebex.designsystem.edition.Edition
import app.aldebex.designsystem.edition.Editions

/** The running build's design edition, resolved once by id. */
object AppEdition {
    /**
     * Evaluated once, when the object is first accessed; it does not follow later changes.
     */
    val current: Edition? = Editions.byId(BuildConfig.EDITION)
}

package app.aldebex.engine.blueprint

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintReason
import kotlinx.serialization.Serializable

/**
 * The version line of a phone's look.
 *
 * A rollback does not rewind the line: it restores an older blueprint's fields under a new,
 * higher version number, so the line only ever moves forward. [Rollback] hands the restored
 * blueprint back alongside the new line.
 *
 * Lookup is by version number, never by index.
 */
@Serializable
data class BlueprintHistory(val versions: List<Blueprint> = emptyList()) {

    /** The live version, or null on a fresh phone with no history. */
    val current: Blueprint? get() = versions.lastOrNull()

    /** What a rollback would restore to — the version immediately before [current] in the line. */
    val previous: Blueprint? get() = versions.getOrNull(versions.size - 2)

    /** The version with this number, if it is still in the (possibly trimmed) line. */
    fun find(version: Int): Blueprint? = versions.firstOrNull { it.version == version }

    /**
     * Append the new live version. Rejects anything that does not strictly advance the line, so a
     * replayed or reordered update can never silently rewrite history.
     *
     * @param maxEntries retain only the most recent N.
     */
    fun record(blueprint: Blueprint, maxEntries: Int = DEFAULT_MAX_ENTRIES): BlueprintHistory {
        val c = current
        // Strictly greater, so a repeated version is refused as well as an older one. The first
        // record on an empty line accepts any number.
        require(c == null || blueprint.version > c.version) {
            "version ${blueprint.version} must be greater than ${c?.version}"
        }
        // Drops the oldest entries beyond maxEntries. A trimmed version can no longer be found, so
        // rolling back to it fails. A maxEntries of 0 leaves the line empty.
        return copy(versions = (versions + blueprint).takeLast(maxEntries))
    }

    /**
     * Click back to version [version], at app time [now].
     *
     * Restores that version's fields and mints a fresh one on top — so version numbers only ever
     * climb. The rollback is also **marked**: any earlier rollback line in `why` is replaced by one
     * recording that it happened and which version it came from.
     */
    fun rollbackTo(
        version: Int,
        now: Long,
        author: BlueprintAuthor = BlueprintAuthor(BlueprintAuthorKind.ROLLBACK),
    ): Rollback {
        val c = requireNotNull(current) { "empty history" }
        val target = requireNotNull(find(version)) { "version $version not in history" }
        // Numbered one past current, so the record call below always passes its check. With
        // current 7, rolling back to 5 yields version 8 carrying 5's fields.
        val restored = target.copy(
            version = c.version + 1,
            why = target.why.filterNot { it.key == ROLLBACK_KEY } + BlueprintReason(
                key = ROLLBACK_KEY,
                title = "مثل قبل شد",
                because = "بازگشت به نسخهٔ " + PersianDigits.toPersian(version),
            ),
            author = author,
            createdAt = now,
        )
        // Uses the default entry limit, not any limit an earlier record call passed.
        return Rollback(record(restored), restored)
    }

    /** Click back one version. Null if there is nothing to come back to. */
    fun rollbackToPrevious(now: Long): Rollback? =
        previous?.let { rollbackTo(it.version, now) }

    data class Rollback(val history: BlueprintHistory, val blueprint: Blueprint)

    companion object {
        const val DEFAULT_MAX_ENTRIES = 50

        /** Stable key of the rollback mark, so it is found and not duplicated. */
        const val ROLLBACK_KEY = "rollback"
    }
}

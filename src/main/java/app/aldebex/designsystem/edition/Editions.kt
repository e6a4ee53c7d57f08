/*
 * Keeps the fixed catalog of editions and resolves one from an id string, trimming it first so
 * padded input still matches and blank input yields null.
 */
package app.aldebex.designsystem.edition

import app.aldebex.designsystem.R

object Editions {
  /**
   * Id constant for the hajreza edition; byId compares against this exact value.
   */
  const val HAJREZA = "bahram"

  val hajreza = Edition(
    id = HAJREZA,
    seniorAddress = "باباجان",
    seniorDisplayName = "بهرام نیکو",
    children = listOf(
      EditionChild("کامران", "پسرم"),
      EditionChild("بیژن", "پسرم"),
      EditionChild("فرهاد", "پسرم"),
      EditionChild("مریم", "دخترم"),
      EditionChild("شیرین", "دخترم"),
    ),
    dedication = "تهیه و تقدیم‌شده از طرف شرکت نمونه به بهرام نیکو",
    logo = R.drawable.aldebex_edition_hajreza_logo,
    voiceFirst = true,
  )

  /**
   * byId searches only this list, so a new edition must be added here to be found.
   */
  val all: List<Edition> = listOf(hajreza)

  fun byId(id: String?): Edition? {
    // Null becomes empty, so " bahram " trims to "bahram" and matches, while null or
    // whitespace-only input returns null below.
    val normalized = id?.trim().orEmpty()
    if (normalized.isEmpty()) return null
    return all.firstOrNull { it.id == normalized }
  }
}

package app.aldebex.family.link

/** Short relation labels offered to the user. Suggestions, not options. */
val RelationSuggestions = listOf(
  "پسرم", "دخترم", "همسرم", "نوه\u200cام", "عروسم", "دامادم", "خواهرم", "برادرم", "پرستارم",
)

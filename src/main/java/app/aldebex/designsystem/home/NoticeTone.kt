package app.aldebex.designsystem.home

/** Visual tone for an app-level notice. */
enum class NoticeTone { INFO, ATTENTION, SUCCESS, DANGER }

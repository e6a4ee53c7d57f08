/*
 * Names the three notification channels and the string ids used to create and post to them.
 */
package app.aldebex.family.notifications

enum class NotifChannel(val id: String) {
    SOS("aldebex_sos"),
    ALERTS("aldebex_alerts"),
    GENERAL("aldebex_general"),
}

package app.aldebex.family.auth

import app.aldebex.family.R

/**
 * A null sosTexts is treated as off, so the no-SMS wording is shown.
 */
object SosPromise {

    /**
     * Welcome-screen text; the SMS wording is used only when SOS texts are on.
     */
    fun welcome(sosTexts: Boolean?): Int =
        if (sosTexts == true) R.string.welcome_value_2_body else R.string.welcome_value_2_body_no_sms

    /**
     * Text shown once notifications are allowed; the SMS wording is used only when
     * SOS texts are on.
     */
    fun notificationsOn(sosTexts: Boolean?): Int =
        if (sosTexts == true) R.string.notif_permission_ok else R.string.notif_permission_ok_no_sms
}

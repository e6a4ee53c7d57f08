/*
 * Gives a timestamp ms before now(): now 10000, ms 3000 yields 7000.
 */
package app.aldebex.family.data.repo

import app.aldebex.family.core.Clock

fun Clock.minus(ms: Long): Long = now() - ms

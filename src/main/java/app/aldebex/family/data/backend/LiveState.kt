/*
 * The four states that FamilyBackend's liveState flow reports.
 */
package app.aldebex.family.data.backend

enum class LiveState { STOPPED, CONNECTING, CONNECTED, RETRYING }

package app.aldebex.family.data.backend

import app.aldebex.family.data.settings.DemoScenario

/**
 * Hooks for simulating events and resetting state in demo mode.
 */
interface DemoControls {
    fun simulateMissedDose()
    fun simulateZoneExit()
    fun simulateLowBattery()
    fun triggerSos()
    fun approvePendingLinks()
    fun reset(scenario: DemoScenario)
    /**
     * Unlike the other hooks, this one returns a Boolean to its caller.
     */
    fun consumeDataVersionChange(): Boolean
}

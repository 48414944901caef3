/*
 * Pure rules for calendar display brightness: clamping, the resting override, readback tolerance
 * and certificate set checks, which settingsApplied combines to confirm a requested state has
 * fully settled.
 */
package app.lorsaza.calendar.core

import kotlin.math.abs

object CalendarHardwarePolicy {
    fun brightness(value: Int) = value.coerceIn(10, 100)
    /**
     * Resting forces 1, below the usual floor of 10; otherwise a preview beats the saved value, so
     * preview 5 gives 10.
     */
    fun activeBrightness(saved: Int, preview: Int?, resting: Boolean) = if (resting) 1 else brightness(preview ?: saved)
    /**
     * Null or outside 0..100 fails; requested 50 accepts 48..52.
     */
    fun readbackMatches(requested: Int, actual: Int?) = actual != null && actual in 0..100 && abs(actual - requested) <= 2
    /**
     * Both sets must be non-empty, and actual must be a subset of expected.
     */
    fun trustedCertificates(expected: Set<String>, actual: Set<String>) = expected.isNotEmpty() && actual.isNotEmpty() && actual.all { it in expected }
    /**
     * Returns -1f when hardware is available; otherwise active 1 gives 0.01f.
     */
    fun windowBrightness(active: Int, hardwareAvailable: Boolean) = if (hardwareAvailable) -1f else active.coerceIn(1, 100) / 100f
    /**
     * Also requires no preview, error, pending cloud write or conflict, plus a matching readback.
     */
    fun settingsApplied(
        expected: Int,
        expectedResting: Boolean,
        saved: Int,
        preview: Int?,
        resting: Boolean,
        active: Int,
        actual: Int?,
        applying: Boolean,
        error: String?,
        level: String,
        pendingCloud: Boolean,
        conflict: Boolean,
    ) = saved == brightness(expected) && preview == null && resting == expectedResting &&
        active == activeBrightness(expected, null, expectedResting) && !applying && error == null &&
        level in setOf("system", "driver") && !pendingCloud && !conflict && readbackMatches(active, actual)
    // A cloud value is rejected only while a differing local change is pending and the cloud version is newer.
    fun acceptCloud(pending: Boolean, expected: Long?, version: Long, local: Int, remote: Int) =
        !pending || local == remote || expected == null || version <= expected
}

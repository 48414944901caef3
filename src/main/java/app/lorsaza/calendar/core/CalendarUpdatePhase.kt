/*
 * Ten named update phases from IDLE to FAILED; the enum itself defines no transitions between
 * them.
 */
package app.lorsaza.calendar.core

enum class CalendarUpdatePhase {
    IDLE,
    CHECKING,
    CURRENT,
    AVAILABLE,
    DOWNLOADING,
    VERIFYING,
    READY,
    AWAITING_PERMISSION,
    INSTALLING,
    FAILED,
}

/*
 * Asks the manager for its info and discards the result.
 */
package app.lorsaza.calendar.core

suspend fun refreshInfo(manager: CalendarMediaManager) {
    manager.info()
}

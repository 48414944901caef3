/*
 * Requests from the manager the delivery page for the given cursor string.
 */
package app.lorsaza.calendar.core

private suspend fun loadDeliveryPage(
    manager: CalendarMediaManager,
    cursor: String
) {
    manager.deliveryPage(
        cursor
    )
}

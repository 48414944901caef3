/*
 * Wraps one item in a suspend callable that asks the manager to keep its original.
 */
package app.lorsaza.calendar.core

private class KeepOriginalAction(
    private val manager: CalendarMediaManager,
    private val item: MediaOriginalItem,
) : suspend () -> Unit {
    override suspend fun invoke() {
        manager.keepOriginal(item)
    }
}

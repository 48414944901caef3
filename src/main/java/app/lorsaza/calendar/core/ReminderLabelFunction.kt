/*
 * Wraps reminderLabel so it can be passed as an (Int) -> String.
 */
package app.lorsaza.calendar.core

private object ReminderLabelFunction : (Int) -> String {
    override fun invoke(minutes: Int): String = reminderLabel(minutes)
}

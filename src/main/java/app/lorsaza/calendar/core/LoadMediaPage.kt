/*
 * The value "trash" loads trashPage. Any other value loads originalPage with no cursor.
 */
package app.lorsaza.calendar.core

internal suspend fun CalendarMediaManager.loadMediaPage(page: String) {
    if (page == "trash") trashPage() else originalPage()
}

/*
 * Holds a category's id, title and two color strings; manual is false unless passed.
 */
package app.lorsaza.calendar.core

data class CalendarCategoryAppearance(
  val id: String,
  val title: String,
  val color: String,
  val background: String,
  val manual: Boolean = false
) {
  // Tells on a card how the category was chosen: by hand, or by the automatic classification.
  val badge: String get() = calendarText(if (manual) "Manual" else "Automatic")
}

/*
 * Lists the three access levels a CalendarAPIRequest can declare in its access field.
 */
package app.lorsaza.calendar.core

enum class CalendarAccess { PUBLIC, USER, DISPLAY }

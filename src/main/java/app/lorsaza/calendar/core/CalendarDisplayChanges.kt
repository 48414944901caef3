/*
 * What a paired display asks of its settings and of the family's shared data: the settings action
 * it saves, the area of a change it asks a parent to approve, and whether an event may still be
 * changed from the display.
 */
package app.lorsaza.calendar.core

// CheckNow pulls the household and reports at once; Rename and Appearance save display preferences.
enum class DisplayConfigurationAction { CheckNow, Rename, Appearance }

enum class DisplayChangeKind { Meals, Tasks, Lists }

// Locked: the event's source doesn't let the display change it.
enum class EventStatus { Active, Locked }

val Occurrence.status: EventStatus get() = if (editable == false) EventStatus.Locked else EventStatus.Active

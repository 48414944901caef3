/*
 * What a content card writes besides the occurrence's own fields: the text colour that reads on a
 * category background, the category's badge, whether the series repeats and the source an
 * imported event came from. Records and appearances carry these only inside their data and flags.
 */
package app.lorsaza.calendar.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Ink on light backgrounds, white on dark ones. A colour that does not parse counts as the primary
// colour, as calendarCategoryColor reads it.
fun calendarCardContentColor(background: String): Color =
    if (calendarCategoryColor(background).luminance() > 0.45f) CalendarDesign.ink else Color.White

// A category chosen by hand reads "Category", one found by classification "Automatic".
val CalendarCategoryAppearance.badge: String
    get() = calendarText(if (manual) "Category" else "Automatic")

// The series' repeat rule, or null when it does not repeat (no rule, or frequency "none").
val CalendarRecord.recurrence: JsonObject?
    get() = CalendarTimeEngine.repeat(data).takeIf { it["frequency"]?.jsonPrimitive?.contentOrNull.let { frequency -> frequency != null && frequency != "none" } }

// The id of the source calendar an imported event came from, if the record names one.
val CalendarRecord.sourceId: String?
    get() = data["sourceId"]?.jsonPrimitive?.contentOrNull

/*
 * Content with no receiver that draws the "add" CalendarGlyph tinted with CalendarDesign.primary.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable

internal val AddGlyphLambda: @Composable () -> Unit = { CalendarGlyph("add", color = CalendarDesign.primary) }

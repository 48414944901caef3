/*
 * Draws the "share" CalendarGlyph tinted with CalendarDesign.primary and takes no RowScope
 * receiver.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable

internal val ShareGlyphLambda: @Composable () -> Unit = { CalendarGlyph("share", color = CalendarDesign.primary) }

/*
 * Draws the plus icon for the add text button, taking the button row's RowScope so it can be
 * called from the button's content.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Content of the "add" text button; the icon set depends on the display mode. */
internal class CalendarCardColumnsTextButton(
    private val referenceDisplay: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Reference mode uses CalendarReferenceIcon at size 24; otherwise CalendarGlyph at size
        // 18. Both are tinted primary.
        if (referenceDisplay) {
            CalendarReferenceIcon(
                kind = "add",
                color = CalendarDesign.primary,
                size = 24,
            )
        } else {
            CalendarGlyph(
                kind = "add",
                size = 18,
                color = CalendarDesign.primary,
            )
        }
    }
}

// The add button's content in a day column (CalendarCardColumnsContent).
@Composable
internal fun RowScope.CalendarCardAddContent(referenceDisplay: Boolean) = CalendarCardColumnsTextButton(referenceDisplay)(this)

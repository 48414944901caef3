/*
 * Row content that places three children in order: a "keyboard" CalendarGlyph in
 * CalendarDesign.primary, an 8 dp Spacer that keeps the glyph apart from the text, and the "Enter
 * 8-digit pairing code" label.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val EnterPairingCodeLambda: @Composable (RowScope) -> Unit = { CalendarGlyph("keyboard", color = CalendarDesign.primary); Spacer(Modifier.width(8.dp)); Text(calendarText("Enter 8-digit pairing code")) }

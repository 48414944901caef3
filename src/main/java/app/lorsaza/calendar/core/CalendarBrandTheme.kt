/*
 * Wraps composable content in a light Material 3 theme whose listed color roles all come from
 * CalendarDesign.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun CalendarBrandTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden; other roles, such as onPrimary or error, keep
    // lightColorScheme defaults, and typography and shapes keep MaterialTheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = CalendarDesign.primary,
            secondary = CalendarDesign.accent,
            secondaryContainer = CalendarDesign.palePink,
            background = CalendarDesign.canvas,
            surface = CalendarDesign.surface,
            onSurface = CalendarDesign.ink,
            surfaceVariant = CalendarDesign.paleBlue,
            surfaceContainerHigh = CalendarDesign.palePurple,
        ),
        content = content,
    )
}

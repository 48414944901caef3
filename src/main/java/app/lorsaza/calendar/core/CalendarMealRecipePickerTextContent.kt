/*
 * Returns RowScope content that shows a recipe's thumbnail, a 10 dp gap, then its title.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The title gets weight 1f, so it fills whatever width is left in the caller's row.
 */
internal fun CalendarMealRecipePickerTextContent(
    title: String,
): @Composable RowScope.() -> Unit =
    {
        RecipeThumbnail(title)
        Spacer(Modifier.width(10.dp))
        Text(title, Modifier.weight(1f))
    }

/*
 * Displays a category appearance's title in a localized "Category preview" label inside a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CategoryPreviewLabel(
    categoryPreview: CalendarCategoryAppearance,
) {
    Text(calendarText("Category preview: {0}", listOf(categoryPreview.title)))
}

/*
 * Shows a row label with the selected file count passed as the text's single argument.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SelectedFilesLabel(selected: List<String>) {
    Text(text = calendarText("Use selected files ({0})", listOf(selected.size)))
}

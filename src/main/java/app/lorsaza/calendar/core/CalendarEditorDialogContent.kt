/*
 * The full-window editor's layout: the title with the actions at the top (topActions) or at the
 * bottom, and the text between them, which takes the remaining height.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CalendarEditorDialogContent(
    topActions: Boolean,
    title: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    val actions = @Composable {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            dismissButton()
            confirmButton()
        }
    }
    Surface(Modifier.fillMaxSize(), color = CalendarDesign.surface) {
        Column(Modifier.fillMaxSize().padding(CalendarDesign.phonePagePadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
            if (topActions) actions()
            Column(Modifier.weight(1f)) { text() }
            if (!topActions) actions()
        }
    }
}

/*
 * Renders a scrollable editor where the user either picks one album with a radio button or
 * switches to syncing an explicit list of devices, writing every choice into the shared
 * settingsState. The two choices exclude each other: choosing an album empties selectedDeviceIds,
 * and the sync button clears albumId while copying in the caller's selected list. The nested
 * CalendarMediaSettingsEditor edits the same state and reports its validity through validState, so
 * the caller reads both states after composition. An error string, when present, is shown last in
 * the theme's error colour.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class MediaDeviceEditorContent(
    private val albums: List<CalendarRecord>,
    private val settingsState: MutableState<MediaSettings>,
    private val selected: List<String>,
    private val error: String?,
    private val validState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
          Column(
              modifier = androidx.compose.ui.Modifier
                  .verticalScroll(androidx.compose.foundation.rememberScrollState()),
              verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
          ) {
              Text(calendarText("Album"))
              albums.forEach { album ->
                  Row(verticalAlignment = Alignment.CenterVertically) {
                      // Only the album whose id equals the current albumId shows as selected; when
                      // albumId is null, no radio button is on.
                      RadioButton(
                          selected = settingsState.value.albumId == album.id,
                          onClick = {
                              settingsState.value = settingsState.value.copy(albumId = album.id, assetIds = emptyList())
                          },
                      )
                      Text(album.photoTitle())
                  }
              }
              // Example: with albumId "a1" and selected = [d1, d2], a click gives albumId null and
              // selectedDeviceIds [d1, d2].
              TextButton(
                  onClick = {
                      settingsState.value = settingsState.value.copy(albumId = null, assetIds = selected)
                  },
              ) {
                  Text("Sync selected media devices")
              }
              // Each change replaces the whole settings value, so edits made here keep whatever
              // album or device choice is already in the state.
              CalendarMediaSettingsEditor(
                  settings = settingsState.value,
                  onSettingsChange = { settingsState.value = it },
                  onValidChange = { validState.value = it },
              )
              if (error != null) {
                  Text(calendarMediaError(error), color = MaterialTheme.colorScheme.error)
              }
          }
    }
}

/*
 * Renders one section of a media settings editor, picked by the section name held in a shared
 * MutableState. Each branch reads the current MediaSettings snapshot and reports every edit as a
 * full copy through onChange; it never changes settings itself. The seconds field keeps its raw
 * text in its own MutableState, so invalid input stays on screen while onValidChange tells the
 * caller whether that text is usable. Display strings go through calendarText, and switches and
 * chips get test tags built from their labels. Callers run an instance as a composable by invoking
 * it.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * settings is a fixed snapshot, so the controls only show an edit after the caller builds a new
 * instance with the copy it got from onChange.
 */
internal class CalendarMediaSettingsEditorContent(
    private val section: MutableState<String>,
    private val settings: MediaSettings,
    private val seconds: MutableState<String>,
    private val onChange: (MediaSettings) -> Unit,
    private val onValidChange: (Boolean) -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    internal operator fun invoke() {
        // Reading section.value during composition subscribes to it, so changing the section
        // recomposes this panel. A name that matches no branch shows only the title.
        val selectedSection = section.value
        Column(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(calendarText(selectedSection), style = MaterialTheme.typography.titleLarge)
            when (selectedSection) {
                "Playback" -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PlaybackFlowRowContent(
                            settings = settings,
                            onValidChange = onValidChange,
                            onChange = onChange,
                        )
                    }
                    val invalidInterval = seconds.value
                    // The typed text is stored as is, but cycleSeconds changes only when the text
                    // parses to a value in 5..3600. Typing "4" stores "4", reports invalid and
                    // skips onChange. Typing "60" reports valid and sends cycleSeconds = 60. Empty
                    // or non-numeric text parses to null, so the field shows an error.
                    CalendarTextField(
                        value = invalidInterval,
                        onValueChange = { raw ->
                            seconds.value = raw
                            val valid = raw.toLongOrNull()?.takeIf { it in 5..3600 }
                            onValidChange(valid != null)
                            valid?.let { onChange(settings.copy(photoSeconds = it)) }
                        },
                        label = calendarText("Seconds per photo"),
                        modifier = Modifier.testTag("calendar.media.setting.seconds"),
                        isError = invalidInterval.toLongOrNull()?.let { it !in 5..3600 } ?: true,
                        keyboardOptions = CalendarFieldKeyboard.number,
                    )
                    Text(
                        calendarText("Choose 5–3600 seconds. Videos play to the end."),
                        color = CalendarDesign.muted,
                    )
                    // The shuffle Boolean becomes the chip key "shuffle" or "ordered", and the
                    // selected key turns back into a Boolean by comparing it with "shuffle".
                    ChoiceRow(
                        "Playback order",
                        if (settings.shuffle) "shuffle" else "ordered",
                        listOf("ordered" to "Album order", "shuffle" to "Shuffle"),
                    ) { orderMode ->
                        onChange(settings.copy(shuffle = orderMode == "shuffle"))
                    }
                    // Comparing the nullable flag with true makes an unset value show as off. The
                    // same holds for the other nullable toggles below.
                    SettingToggle(
                        "Show new memories once first",
                        settings.newMemoriesFirst == true,
                    ) { enabled -> onChange(settings.copy(newMemoriesFirst = enabled)) }
                }
                "Display" -> {
                    // A null fit only shows "contain" as selected and writes nothing. A value is
                    // stored only when a chip is tapped. The background row works the same way
                    // with "blur".
                    ChoiceRow(
                        "Photo display",
                        settings.fit ?: "contain",
                        listOf("contain" to "Show entire photo", "cover" to "Fill screen"),
                    ) { selection -> onChange(settings.copy(fit = selection)) }
                    ChoiceRow(
                        "Photo background",
                        settings.background ?: "blur",
                        listOf("blur" to "Blurred photo", "black" to "Black"),
                    ) { selection -> onChange(settings.copy(background = selection)) }
                    Text(
                        calendarText("Individual photo adjustments take priority."),
                        color = CalendarDesign.muted,
                    )
                    SettingToggle(
                        "Show captions",
                        settings.showCaptions == true,
                    ) { enabled -> onChange(settings.copy(showCaptions = enabled)) }
                    SettingToggle(
                        "Clock and date on photos",
                        settings.clockOverlay == true,
                    ) { enabled -> onChange(settings.copy(clockOverlay = enabled)) }
                    SettingToggle(
                        "Show weather",
                        settings.weatherOverlay == true,
                    ) { enabled -> onChange(settings.copy(weatherOverlay = enabled)) }
                }
                "Sound" -> {
                    SettingToggle("Mute videos", settings.muted) { enabled ->
                        onChange(settings.copy(muted = enabled))
                    }
                    // A null volume counts as full, 100%. The percentage is truncated by toInt, so
                    // 0.375 shows as 37.
                    Text(
                        calendarText(
                            "Video volume {0}%",
                            listOf(((settings.volume ?: 1.0) * 100).toInt()),
                        ),
                    )
                    // The Slider's default 0..1 range matches the stored volume fraction. Muting
                    // disables the slider but keeps the stored volume.
                    Slider(
                        value = (settings.volume ?: 1.0).toFloat(),
                        onValueChange = { volume -> onChange(settings.copy(volume = volume.toDouble())) },
                        enabled = !settings.muted,
                    )
                    Text(
                        calendarText("The device's system volume also affects the speaker."),
                        color = CalendarDesign.muted,
                    )
                }
                "Storage" -> {
                    // Integer division by 1,048,576 (1024 × 1024) gives whole megabytes.
                    // 52,428,800 bytes shows 50, and anything under one megabyte shows 0.
                    Text(
                        calendarText(
                            "Offline storage {0} MB",
                            listOf(settings.cacheBytes / 1_048_576),
                        ),
                    )
                    FlowRow {
                        StorageFlowRowContent(
                            settings = settings,
                            onChange = onChange,
                        )
                    }
                    Text(
                        calendarText("All received photos are shown here. Offline playback depends on available storage."),
                        color = CalendarDesign.muted,
                    )
                }
                "Screensaver" -> {
                    SettingToggle(
                        "Enable idle screensaver",
                        settings.enabled,
                    ) { enabled -> onChange(settings.copy(enabled = enabled)) }
                    Text(
                        calendarText(
                            "Start after {0} idle seconds",
                            listOf(settings.idleSeconds),
                        ),
                    )
                    // The slider fires onChange for every drag position, and toLong truncates the
                    // float. A drag landing at 45.8 stores 45. The range limits chosen values to
                    // 30..3600 seconds.
                    Slider(
                        value = settings.idleSeconds.toFloat(),
                        onValueChange = { seconds ->
                            onChange(settings.copy(idleSeconds = seconds.toLong()))
                        },
                        valueRange = 30f..3600f,
                    )
                    Text(
                        calendarText("Reminders return to the calendar."),
                        color = CalendarDesign.muted,
                    )
                }
            }
        }
    }

    /**
     * The label is translated for display, but the test tag uses the untranslated label. This
     * keeps tags such as "calendar.media.setting.Show captions" the same in every language.
     */
    @Composable
    private fun SettingToggle(
        label: String,
        checked: Boolean,
        onChange: (Boolean) -> Unit,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                calendarText(label),
                modifier = Modifier.weight(1f),
            )
            Switch(
                checked = checked,
                onCheckedChange = onChange,
                modifier = Modifier.testTag("calendar.media.setting.$label"),
            )
        }
    }

    /**
     * A chip is marked selected only when its key equals selected exactly, so an unknown stored
     * value leaves every chip unselected. Each chip's tag joins the untranslated row label and the
     * option key.
     */
    @Composable
    @OptIn(ExperimentalLayoutApi::class)
    private fun ChoiceRow(
        label: String,
        selected: String,
        options: List<Pair<String, String>>,
        onChange: (String) -> Unit,
    ) {
        Text(calendarText(label), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (key, optionLabel) ->
                FilterChip(
                    selected = selected == key,
                    onClick = { onChange(key) },
                    label = { ChoiceChipLabel(optionLabel) },
                    modifier = Modifier.testTag("calendar.media.setting.$label.$key"),
                )
            }
        }
    }
}

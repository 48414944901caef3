/*
 * Holds five shared composable labels for voice input, each a RowScope lambda that shows one
 * English phrase passed through calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A top-level val, so every caller reuses this one lambda instance rather than building a new one.
 */
internal val recordVoice: @Composable RowScope.() -> Unit = {
    Text(calendarText("Record voice"))
}

internal val useTranscript: @Composable RowScope.() -> Unit = {
    Text(calendarText("Use transcript"))
}

internal val stopRecording: @Composable RowScope.() -> Unit = {
    Text(calendarText("Stop recording"))
}

internal val discardVoiceInput: @Composable RowScope.() -> Unit = {
    Text(calendarText("Discard voice input"))
}

internal val transcribeRecording: @Composable RowScope.() -> Unit = {
    Text(calendarText("Transcribe recording"))
}

/*
 * Compose effect cleanup that cancels the hardware preview when the effect leaves composition.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.DisposableEffectResult

private class PreviewCancelEffect(
    private val controller: CalendarDisplayHardware,
) : DisposableEffectResult {
    override fun dispose() {
        controller.cancelPreview()
    }
}

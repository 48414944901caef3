/*
 * Compose effect cleanup that runs the optional remove callback and does nothing when it is null.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.DisposableEffectResult

private class RemoveWindowEffect(
    private val remove: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        remove?.invoke()
    }
}

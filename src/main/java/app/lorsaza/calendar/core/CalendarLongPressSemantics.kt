/*
 * Offers an element's long-press action to accessibility services, so a screen reader's "long
 * press" runs it. It adds no gesture of its own: taps keep going to the element's clickable.
 */
package app.lorsaza.calendar.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics

fun Modifier.longPressSemantics(action: () -> Unit): Modifier =
    semantics { onLongClick { action(); true } }

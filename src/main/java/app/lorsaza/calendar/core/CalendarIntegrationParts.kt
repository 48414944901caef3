/*
 * Small parts the connection cards share: one request id per action key, a civil date in the
 * presentation's locale, a link opened in the browser, and the parent controls that unlock or lock
 * the connections with the family PIN.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.util.UUID

// The same key keeps its request id, so a repeated tap is applied once; another key gets a new one.
internal fun id(attempt: MutableState<Pair<String, String>?>, key: String): String {
    if (attempt.value?.first != key) attempt.value = key to UUID.randomUUID().toString()
    return attempt.value!!.second
}

// An empty date stays empty.
internal fun dateLabel(presentation: CalendarPresentationPolicy.Resolved, value: String): String =
    if (value.isEmpty()) value else CalendarPresentationPolicy.civilDate(value, presentation.locale)

internal fun open(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
internal fun ColumnScope.CalendarDeviceParentControls(model: CalendarModel, state: CalendarState) {
    var pin by remember { mutableStateOf("") }
    if (model.parentExpires > System.currentTimeMillis()) {
        OutlinedButton(onClick = { model.clearParent() }, enabled = !state.busy) { Text(calendarText("Lock family controls")) }
    } else {
        CalendarTextField(pin, { pin = it }, calendarText("Family PIN"), keyboardOptions = CalendarFieldKeyboard.number,
            visualTransformation = PasswordVisualTransformation())
        Button(onClick = { model.unlockParent(pin); pin = "" }, enabled = !state.busy && pin.isNotBlank()) { Text(calendarText("Unlock")) }
    }
}

/*
 * Shows the account-and-data section of the calendar settings: a privacy link, export, sign-out
 * and two delete actions, with the real work passed to the model. Sign-out first asks the model
 * how many changes and drafts are unconfirmed, and shows a warning dialog only when either count
 * is nonzero. Each delete action opens a dialog whose Delete button stays disabled until the user
 * types a fixed phrase for the chosen scope. All local dialog state is keyed on the signed-in
 * user's id, so a change of user resets it.
 */
package app.lorsaza.calendar.core

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun CalendarAccountSection(model: CalendarModel, state: CalendarState) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val presentation = LocalCalendarPresentation.current
    // The language suffix is added only for languages other than English; for example, "de"
    // appends "/de", while "en" leaves the base path unchanged.
    val privacyUrl = "https://www.lumora.example/calendar/privacy" +
        if (presentation.language == "en") "" else "/${presentation.language}"
    // Keyed on the user id, so when the user changes, all four states are recreated, closing any
    // open dialog and clearing typed confirmation text.
    var signingOut by remember(state.user?.id) { mutableStateOf(false) }
    // Holds the (changes, drafts) pair from the latest review so the warning dialog can still show
    // the counts after the callback has returned.
    var pendingReview by remember(state.user?.id) { mutableStateOf(0 to 0) }
    // Null means no delete dialog is shown; "account" selects full account deletion, and any other
    // value means calendar-only deletion.
    var action by remember(state.user?.id) { mutableStateOf<String?>(null) }
    var confirmation by remember(state.user?.id) { mutableStateOf("") }
    // A null uri, which means the document picker was cancelled, skips the export entirely.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) model.exportAccount(uri)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(calendarText("Account and data"), style = MaterialTheme.typography.titleMedium)
        TextButton({
            // openUri throws when nothing can handle the link; runCatching turns that into a toast
            // instead of a crash.
            runCatching { uriHandler.openUri(privacyUrl) }.onFailure {
                Toast.makeText(
                    context,
                    calendarText("No browser is available."),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }) { Text(calendarText("Privacy & Terms")) }
        // The file name is only the default the picker suggests; the model writes to whichever uri
        // the user finally chooses.
        OutlinedButton({ exportLauncher.launch("lumora-calendar-export.json") }, enabled = !state.busy) { Text(calendarText("Import/Export")) }
        OutlinedButton({
            // Only asks for confirmation when unsynced changes or drafts would be lost.
            model.reviewSignOut { changes, drafts ->
                pendingReview = changes to drafts
                // For example, a review of (0, 0) signs out at once, while (2, 0) stores the pair
                // and opens the warning dialog.
                if (changes > 0 || drafts > 0) signingOut = true else model.signOut()
            }
        }, enabled = !state.busy) { Text(calendarText("Sign out")) }
        // Clearing confirmation here means text typed for an earlier delete dialog never carries
        // into this one.
        TextButton({ action = "calendar"; confirmation = "" }, enabled = !state.busy) { Text(calendarText("Delete Calendar data")) }
        TextButton({ action = "account"; confirmation = "" }, enabled = !state.busy) { Text(calendarText("Delete Lorsaza account")) }
    }
    if (signingOut) {
        CalendarAlertDialog(
            onDismissRequest = { signingOut = false },
            dismissButton = {
                TextButton({ signingOut = false }) { Text(calendarText("Cancel")) }
            },
            confirmButton = {
                TextButton({ signingOut = false; model.signOut() }) { Text(calendarText("Sign out anyway")) }
            },
            title = { Text(calendarText("Sign out before saving?")) },
            text = {
                Text(
                    calendarText(
                        "{0} saved changes and {1} drafts across your families have not been confirmed in the cloud. Signing out removes them from this phone. Connect and sync first to keep them.",
                        listOf(pendingReview.first, pendingReview.second),
                    ),
                )
            },
        )
    }
    // Copied into a local val so the null check smart-casts, and the dialog lambdas capture a
    // fixed value even after action is reset.
    val nowAction = action
    if (nowAction != null) {
        // The typed text must match exactly, including case, so lowercase "delete calendar" keeps
        // the Delete button disabled.
        val phrase = if (nowAction == "account") "DELETE LUMORA ACCOUNT" else "DELETE CALENDAR"
        // imePadding combined with decorFitsSystemWindows = false lets the dialog move above the
        // keyboard, so the text field stays visible.
        CalendarAlertDialog(
            onDismissRequest = { action = null },
            modifier = Modifier.imePadding(),
            properties = DialogProperties(decorFitsSystemWindows = false),
            dismissButton = {
                TextButton({ action = null }) { Text(calendarText("Cancel")) }
            },
            confirmButton = {
                TextButton(
                    onClick = { model.deleteAccount(nowAction == "account"); action = null },
                    enabled = confirmation == phrase && !state.busy,
                ) { Text(calendarText("Delete")) }
            },
            title = { Text(calendarText(if (nowAction == "account") "Delete Lorsaza account?" else "Delete Calendar data?")) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(calendarText(if (nowAction == "account") "Permanently deletes your account and owned families in Calendar and Photos. Shared access is withdrawn." else "Permanently deletes your owned Calendar families, unpairs their displays and leaves other Calendar families. Your account and Photos remain available."))
                    Text(calendarText("Export first. This cannot be undone. Manage store subscriptions in your store account."))
                    // Dismissing the dialog does not clear this text; it is reset only by the
                    // delete buttons or by a change of user.
                    CalendarTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it },
                        label = calendarText("Type {0}", listOf(phrase)),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }
}

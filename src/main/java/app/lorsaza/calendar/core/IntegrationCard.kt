/*
 * Renders one external calendar connection in a column: name, access level, status, last sync,
 * error and synced date window. When the card is unlocked and the connection can be managed, it
 * adds calendar selection, authorization restart, reconnect for write access, review of failed or
 * conflicting external writes, and a manual sync, all sent through model.integrationCommand or
 * model.startIntegration. Each command carries a request id from id and the shared attempt state,
 * plus an expected version or revision. Removal only stores the connection in removing; acting on
 * it happens wherever that state is read.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.Pair

@Composable
internal fun ColumnScope.IntegrationCard(
  connection: IntegrationConnection,
  unlocked: Boolean,
  state: CalendarState,
  model: CalendarModel,
  context: Context,
  family: Household,
  presentation: CalendarPresentationPolicy.Resolved,
  attempt: MutableState<Pair<String, String>?>,
  removing: MutableState<IntegrationConnection?>,
) {

  
  Text(connection.name, style = MaterialTheme.typography.titleMedium)
  
  // The access label and the domain text for the status share one line, separated by a middle dot.
  Text(calendarText(if (connection.readOnly) "Read only authorization" else "Write access authorized") + " · " + calendarDomainText("integrationStatus", connection.status))
  
  Text(connection.lastSyncedAt?.let { calendarText("Last synced · {0}", listOf(CalendarPresentationPolicy.instant(it, family.timeZone, presentation))) } ?: calendarText("Waiting for first sync"))
  
  connection.errorMessage?.let { Text(calendarErrorText(it), color = MaterialTheme.colorScheme.error) }
  
  // A missing windowThrough is passed to dateLabel as an empty string, so the window shows
  // whenever windowFrom is set.
  connection.windowFrom?.let { Text(calendarText("Synced view · {0} – {1}", listOf(dateLabel(presentation, it), dateLabel(presentation, connection.windowThrough ?: "")))) }
  
  if (unlocked && connection.canManage) {
    // ics connections skip the picker, the authorization restart and the reconnect button, but
    // still get write review and manual sync.
    if (connection.provider != "ics") {
      IntegrationCalendarPicker(connection, state.busy) { ids, visibility, writable ->
        model.integrationCommand(
          connection.id,
          "/calendars",
          "POST",
          buildJsonObject {
            // The key includes version, selected ids, visibility and writable ids, so any change
            // to the selection or the version gives id a different key.
            put("requestId", id(attempt, "select:${connection.id}:${connection.version}:$ids:$visibility:$writable"))
            // This is the version the card was drawn with, not a freshly read one.
            put("expectedVersion", connection.version)
            putJsonArray("selectedIds") { ids.forEach { add(it) } }
            put("visibility", visibility)
            putJsonArray("writableIds") { writable.forEach { add(it) } }
          },
        )
      }
    }
    if (connection.provider != "ics") {
      OutlinedButton(
        onClick = { model.startIntegration(connection.provider, connection.id, OpenFeedReference(context), reconnect = !connection.readOnly) },
        enabled = !state.busy,
        content = { ReconnectButtonLabel(connection) },
      )
    }
    // Shown only for read-only, non-ics connections. It restarts authorization with reconnect set
    // and a different handler.
    if (connection.provider != "ics" && connection.readOnly) {
      OutlinedButton(
        onClick = { model.startIntegration(connection.provider, connection.id, OpenFeedReferenceAlt(context), reconnect = true) },
        enabled = !state.busy,
        content = { Text(calendarText("Reconnect for write access")) },
      )
    }
    // No entry for this connection in integrationWrites renders nothing here.
    model.integrationWrites[connection.id]?.writes?.forEach { write ->
      val label = write.mine["title"]?.jsonPrimitive?.contentOrNull ?: calendarText("Event")
      Text("$label · " + calendarText("External change · {0}", listOf(calendarDomainText("integrationWriteState", write.state))))
      
      write.errorMessage?.let { Text(calendarErrorText(it)) }
      
      // Only error and conflict writes show the saved change and resolve buttons. Other states
      // just show the label, state and any error.
      if (write.state in listOf("error", "conflict")) {
        Text(calendarText("Saved change"))
        ExternalEventReview(write.mine)
        if (write.state == "conflict") {
          Text(calendarText("External version"))
          val external = write.external
          // A conflict may arrive without an external copy. The card then says so instead of
          // showing a review.
          if (external == null) Text(calendarText("No external version is available in this view.")) else ExternalEventReview(external)
        }
        // Keeping the external version is only offered for conflicts.
        listOf(
          "retry" to if (write.state == "conflict") "Apply my reviewed change" else "Retry write",
          "keep_external" to "Keep external version",
        ).filter { it.first != "keep_external" || write.state == "conflict" }.forEach { (choice, label) ->
          OutlinedButton(
            onClick = {
              model.integrationCommand(
                connection.id,
                "/writes/${write.id}/resolve",
                "POST",
                buildJsonObject {
                  // Example: resolving write revision 3 with keep_external gives key
                  // resolve:<write id>:3:keep_external. For an error write the filter leaves only
                  // retry, labelled Retry write.
                  put("requestId", id(attempt, "resolve:${write.id}:${write.revision}:$choice"))
                  put("expectedRevision", write.revision)
                  put("choice", choice)
                },
              )
            },
            enabled = !state.busy,
            content = { OutlinedButtonLabel(label) },
          )
        }
      }
    }
    // Manual sync is also disabled while the status is reconnect_required, not only while busy.
    OutlinedButton(
      onClick = {
        model.integrationCommand(
          connection.id,
          "/sync",
          "POST",
          buildJsonObject {
            put("requestId", id(attempt, "sync:${connection.id}:${connection.version}"))
            put("expectedVersion", connection.version)
          },
        )
      },
      enabled = !state.busy && connection.status != "reconnect_required",
      content = { Text(calendarText("Sync now")) },
    )
  } else {
    // Without unlock or manage rights, only the selected calendars are listed with their access
    // mode.
    connection.calendars.filter { it.selected }.forEach {
      Text("${it.name} · " + calendarText(if (it.readOnly) "Read only" else "Two-way sync"))
    }
  }
  
  // An owner may remove a connection they cannot manage, but only while the card is unlocked.
  if (unlocked && (connection.canManage || family.role == "owner")) {
    TextButton({ removing.value = connection }, enabled = !state.busy) { Text(calendarText("Remove connection")) }
  }
}

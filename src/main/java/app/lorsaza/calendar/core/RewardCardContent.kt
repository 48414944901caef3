/*
 * Fills a caller's ColumnScope with a reward card's text: the member's name, then their star
 * balance from the snapshot, formatted for the resolved locale.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class RewardCardContent(
    private val member: MemberProfile,
    private val state: CalendarState,
    private val snapshot: Snapshot,
    private val presentation: CalendarPresentationPolicy.Resolved,
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        with(columnScope) {
            Text(
                text = member.name,
                style = when {
                    // The name uses the larger title style when state.user is null and the medium
                    // style otherwise.
                    state.user == null -> MaterialTheme.typography.titleLarge
                    else -> MaterialTheme.typography.titleMedium
                },
            )
            // A member missing from snapshot.balances shows a balance of 0 rather than failing.
            Text(
                text = "✦ ${CalendarPresentationPolicy.number(snapshot.balances[member.id] ?: 0L, presentation.locale)}",
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

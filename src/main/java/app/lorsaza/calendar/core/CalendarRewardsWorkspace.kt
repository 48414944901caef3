/*
 * The rewards screen: each member's star balance, the family's rewards with their star cost, and
 * the requests made for them. Anyone may ask for a reward for themselves; a parent approves it
 * later. New and edited rewards open the reward editor.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.unit.dp

/**
 * Builds the rewards screen in one column of stars, rewards, requests, error and editor, and
 * recomputes all of it from the snapshot on each recomposition.
 */
@Composable
fun CalendarRewardsWorkspace(model: CalendarModel, state: CalendarState, onParent: () -> Unit) {
    // With no snapshot loaded, nothing is emitted, not even the headings.
    val snapshot = state.snapshot ?: return
    val presentation = LocalCalendarPresentation.current
    // The reward open in the editor; "new" opens an empty one.
    var editing by remember(snapshot.household.id) { mutableStateOf<String?>(null) }
    // Prefers the member linked to the signed-in user and falls back to the replica's dashboard
    // member; when neither matches, requester stays null and no reward shows a request button.
    val requester = snapshot.members.firstOrNull { it.userId != null && it.userId == state.user?.id }
        ?: snapshot.members.firstOrNull { it.id == model.replica?.dashboardMember }
    // Deleted rewards are left out, and the rest are ordered by their title text.
    val rewards = snapshot.records.filter { it.kind == "reward" && !it.deleted }.sortedBy { rewardText(it.data, "title") }
    Text(calendarText("Stars"), style = MaterialTheme.typography.titleMedium)
    // Only members with no revokedAt get a star card.
    snapshot.members.filter { it.revokedAt == null }.forEach { member ->
        RewardCard { RewardCardContent(member, state, snapshot, presentation).Content(this) }
    }
    Text(calendarText("Rewards"), style = MaterialTheme.typography.titleMedium)
    if (taskWrite(model, state)) OutlinedButton({ editing = "new" }, content = newRewardText)
    if (rewards.isEmpty()) Text(calendarText("No rewards yet."))
    rewards.forEach { reward ->
        RewardCard {
            Text(rewardText(reward.data, "title"), style = MaterialTheme.typography.titleMedium)
            if (rewardText(reward.data, "description").isNotBlank()) Text(rewardText(reward.data, "description"))
            // A missing or non-numeric cost, such as "abc", is shown as 0, formatted for the
            // presentation locale.
            Text("✦ ${CalendarPresentationPolicy.number(rewardText(reward.data, "cost").toLongOrNull() ?: 0L, presentation.locale)}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Requesting needs both a requester and write access, while editing needs only
                // write access.
                if (requester != null && taskWrite(model, state)) Button({ model.requestReward(reward, requester) }, content = requestRewardText)
                if (taskWrite(model, state)) TextButton({ editing = reward.id }) { Text(calendarText("Edit")) }
            }
        }
    }
    // Requests are listed in record order, unsorted, and the heading appears only when at least
    // one exists.
    val requests = snapshot.records.filter { it.kind == "rewardRedemption" && !it.deleted }
    if (requests.isNotEmpty()) Text(calendarText("Requests"), style = MaterialTheme.typography.titleMedium)
    requests.forEach { request ->
        Text(listOf(rewardText(request.data, "memberName"), rewardText(request.data, "title"),
            calendarDomainText("rewardStatus", rewardText(request.data, "status"))).joinToString(" · "))
    }
    state.error?.let { Text(calendarText(it), color = MaterialTheme.colorScheme.error) }
    editing?.let { id ->
        val record = rewards.firstOrNull { it.id == id }
        if (id == "new" || record != null) {
            // A saved reward draft with the same id, including "new", restores earlier unsaved
            // input.
            val saved = model.replica?.drafts?.firstOrNull { it.kind == "reward" && it.id == id }
            // Closing the editor clears editing, which removes it on the next recomposition.
            CalendarRewardEditor(model, state, record, saved, onParent) { editing = null }
        }
    }
}

/**
 * Wraps each star and reward entry in a full-width card with 18 dp padding and 8 dp between
 * children.
 */
@Composable
private fun RewardCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = CalendarDesign.surface),
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/*
 * The choices the family screen offers: the household locales with their usual time zone, and the
 * role chips of members, invitations and Photos imports. Only an owner hands out the admin role.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

// value is a BCP 47 tag; label and timeZoneLabel are written in that locale's own language.
data class CalendarSupportedLocale(val value: String, val timeZone: String, val label: String, val timeZoneLabel: String)

fun supportedLocales(): List<CalendarSupportedLocale> =
    listOf("en-US" to "America/New_York", "en-GB" to "Europe/London", "de-DE" to "Europe/Berlin", "fr-FR" to "Europe/Paris", "es-ES" to "Europe/Madrid")
        .map { (tag, zone) ->
            val locale = Locale.forLanguageTag(tag)
            CalendarSupportedLocale(tag, zone, locale.getDisplayName(locale), zone.substringAfterLast('/').replace('_', ' '))
        }

// Roles a manager of household may give: admin only by the owner.
private fun grantableRoles(household: Household) =
    listOfNotNull("admin".takeIf { household.role == "owner" }, "adult", "viewer")

@Composable
private fun RoleChips(roles: List<String>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) =
    roles.forEach { role ->
        FilterChip(selected == role, { onSelect(role) }, { Text(calendarDomainText("memberRole", role)) }, enabled = enabled)
    }

@Composable
fun memberRoleChips(household: Household, enabled: Boolean, selected: String, onSelect: (String) -> Unit) =
    RoleChips(grantableRoles(household), selected, enabled, onSelect)

@Composable
fun invitationRoleChips(household: Household, selected: String, onSelect: (String) -> Unit) =
    RoleChips(grantableRoles(household), selected, true, onSelect)

// Photos members join as adults or viewers.
@Composable
fun photoRoleChips(selected: String, onSelect: (String) -> Unit) =
    RoleChips(listOf("adult", "viewer"), selected, true, onSelect)

/*
 * Accepts an invitation by posting its token to the server, then reloads the model so the joined
 * data appears.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun CalendarModel.joinWithToken(token: String) {
    // An invite link carries the token in its "invite" query parameter; anything else is the raw token.
    val resolved = if (token.startsWith("http")) Uri.parse(token).getQueryParameter("invite") ?: token else token
    // A link without an "invite" parameter is sent whole, exactly as given.
    request("invitations/accept", "POST", buildJsonObject { put("token", resolved) })
    reload()
}

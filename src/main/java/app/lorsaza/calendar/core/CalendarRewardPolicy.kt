/*
 * Decides which reward actions fit a request's status. It flags operations as protected and
 * rebuilds saved reward operations as fresh pending retries.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object CalendarRewardPolicy {
    /**
     * An absent key or a JSON null gives an empty string, which matches no status or action.
     */
    private fun text(body: JsonObject, key: String) = body[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    fun isOperation(kind: String) = kind in listOf("rewardRedemption", "ledgerAction")
    /**
     * For example, status "approved" allows "fulfill" and "refund" but refuses "approve".
     */
    fun allowed(status: String, action: String): Boolean =
        when (action) {
            "approve", "reject", "cancel" -> status == "requested"
            "fulfill" -> status == "approved"
            "refund" -> status in listOf("approved", "fulfilled")
            else -> false
        }
    /**
     * A redemption posted to /requests is protected only in redeem mode. Any other redemption is
     * protected unless its action is cancel.
     */
    fun protected(op: LocalOperation): Boolean = when (op.kind) {
        "ledgerAction" -> true
        "rewardRedemption" -> if (op.path.endsWith("/requests")) text(op.body, "mode") == "redeem"
        else text(op.body, "action") != "cancel"
        else -> false
    }

    fun retry(op: LocalOperation, cloud: CalendarRecord?, requestId: String): LocalOperation {
        require(isOperation(op.kind)) { "Choose a saved reward operation." }
        val body = op.body.toMutableMap()
        var base = op.base
        // Only actions on an existing request are checked against the cloud record and rebased
        // onto it with its revision.
        if (op.kind == "rewardRedemption" && !op.path.endsWith("/requests")) {
            require(
                cloud != null && !cloud.deleted && cloud.kind == "rewardRedemption" &&
                    cloud.householdId == op.householdId
            ) {
                "This request is unavailable. Keep its latest state and discard the saved action."
            }
            require(allowed(text(cloud.data, "status"), text(op.body, "action"))) {
                "This request has already changed. Keep its latest status instead of repeating the saved action."
            }
            body["expectedRevision"] = JsonPrimitive(cloud.revision)
            base = cloud
        }
        // requestId also becomes the operation id. Attempts, the next attempt time, the error
        // code and the unconfirmed base are reset.
        body["requestId"] = JsonPrimitive(requestId)
        return op.copy(
            id = requestId,
            body = JsonObject(body),
            base = base,
            status = "pending",
            attempts = 0,
            nextAttemptAt = 0,
            unconfirmedBase = null,
            errorCode = ""
        )
    }
}

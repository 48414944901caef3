/*
 * Serializable payload pairing a request id and list id with an expected revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RecipeShoppingBody(val requestId: String, val listId: String, val expectedRevision: Long)

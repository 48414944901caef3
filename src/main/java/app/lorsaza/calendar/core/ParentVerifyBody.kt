/*
 * Serializable body carrying an id and a code, both plain strings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ParentVerifyBody(
    val id: String,
    val code: String,
)

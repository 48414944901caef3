/*
 * Serializable single-field payload carrying an email address as a plain string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EmailBody(val email: String)

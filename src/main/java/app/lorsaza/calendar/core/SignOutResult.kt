/*
 * Serializable reply of auth/logout. No caller reads a field of it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
class SignOutResult

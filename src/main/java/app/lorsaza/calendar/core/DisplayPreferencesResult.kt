/*
 * Holds a saved flag and a settings version number, encodable with kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Property names become the encoded field names, so renaming one changes the format.
 */
@Serializable
data class DisplayPreferencesResult(
    val saved: Boolean,
    val settingsVersion: Long,
)

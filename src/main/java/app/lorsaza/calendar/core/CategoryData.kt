/*
 * Serializable holder for a category's title.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CategoryData(val title: String)

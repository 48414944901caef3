/*
 * Serializable reply of adding a recipe to the shopping list. No caller reads a field of it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
class ShoppingResult

/*
 * Validates collaboration records, encodes intents, and orders queued offline operations for a
 * calendar's lists, items, recipes and meals. Items and meals point to a parent list or recipe.
 * The code checks whether an earlier queued operation on the same entity, user and household must
 * run first. After a full snapshot, pending operations whose parent exists neither remotely nor
 * locally become conflicts. Meal preferences get one fixed id per household.
 */
package app.lorsaza.calendar.core

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object CalendarCollaborationPolicy {
    /**
     * With encodeDefaults off, properties still equal to their defaults are left out of the
     * encoded object.
     */
    private val intentWire = Json { encodeDefaults = false }

    fun intent(value: CollaborationIntent): JsonObject =
        intentWire.encodeToJsonElement(CollaborationIntent.serializer(), value).jsonObject

    fun savedIntent(value: JsonObject): JsonObject {
        val optional = setOf("templateId", "template", "listId", "newListTitle", "operation", "itemIds", "recipeId", "from", "to", "mode")
        // A key is dropped only when its value is JSON null and it is in the optional set, so
        // nulls under any other key are kept.
        return JsonObject(value.filterNot { it.value == JsonNull && it.key in optional })
    }

    /**
     * Returns the fallback when the key is absent, is an array or object, or holds JSON null.
     */
    fun text(data: JsonObject, key: String, fallback: String = ""): String =
        (data[key] as? JsonPrimitive)?.contentOrNull ?: fallback

    /**
     * "ingredientDetails" wins when both arrays are present. A plain string array is turned into
     * objects with that string as title and an empty quantity and category.
     */
    fun ingredients(data: JsonObject): List<JsonObject> = when {
        data["ingredientDetails"] is JsonArray -> (data["ingredientDetails"] as JsonArray).map { it.jsonObject }
        data["ingredients"] is JsonArray -> (data["ingredients"] as JsonArray).map { previous ->
            buildJsonObject { put("title", previous.jsonPrimitive.content); put("quantity", ""); put("category", "") }
        }
        else -> emptyList()
    }

    /**
     * The resource is read and parsed on every call. A missing resource throws
     * IllegalStateException.
     */
    fun templates(): List<JsonObject> =
        CalendarCollaborationPolicy::class.java.getResourceAsStream("/calendar-list-templates.json")?.use { input ->
            Json.parseToJsonElement(input.bufferedReader().readText()).jsonArray.map { it.jsonObject }
        } ?: error("Starter list templates are unavailable.")

    /**
     * The round-trip comparison rejects forms that UUID.fromString accepts but that are not
     * canonical. For example, "1-2-3-4-5" parses but prints back as a 36-character string, so the
     * result is false.
     */
    private fun validId(value: String) = runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }.getOrDefault(false)

    /**
     * Each require throws IllegalArgumentException carrying its message, so only the first failing
     * check is reported.
     */
    fun validate(kind: String, data: JsonObject) {
        require(kind in setOf("list", "item", "listTemplate", "recipe", "meal", "mealPreferences")) { "Choose a collaboration record." }
        val title = text(data, "title")
        // Titles are measured after trimming: 1 to 200 characters for items, 1 to 160 for every
        // other kind.
        require(title.trim().length in 1..if (kind == "item") 200 else 160) { "Enter a title within the supported length." }
        require(text(data, "category").length <= 80 && text(data, "quantity").length <= 40) { "Shorten the quantity or category." }
        if (kind == "item") require(validId(text(data, "listId"))) { "Choose a list." }
        if (kind in setOf("recipe", "meal", "mealPreferences"))
            require(text(data, "servings").toIntOrNull()?.let { it in 1..100 } == true) { "Enter 1 to 100 servings." }
        if (kind == "meal") {
            val date = text(data, "date")
            // The regex only fixes the shape. LocalDate.parse rejects dates like "2024-02-30", and
            // the year check rejects "0000-01-01".
            require(date.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) && runCatching { LocalDate.parse(date).year > 0 }.getOrDefault(false)) { "Choose a valid date." }
            require(text(data, "slot") in setOf("breakfast", "lunch", "dinner", "snack")) { "Choose a meal time." }
            // An empty or literal "null" recipe id means a custom meal.
            text(data, "recipeId").takeIf { it.isNotEmpty() && it != "null" }?.let { require(validId(it)) { "Choose a recipe or a custom meal." } }
        }
        require(text(data, "notes").length <= 1_000 && text(data, "instructions").length <= 10_000) { "Shorten the notes or instructions." }
        val tags = data["tags"] as? JsonArray ?: JsonArray(emptyList())
        require(tags.size <= 20 && tags.all { it.jsonPrimitive.content.trim().length in 1..60 }) { "Use at most 20 short dietary tags." }
        if (kind in setOf("recipe", "listTemplate")) {
            val items = if (kind == "recipe") ingredients(data) else (data["items"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
            // A list template needs at least one item, while a recipe may have no ingredients.
            require(items.size <= 100 && (kind != "listTemplate" || items.isNotEmpty())) { "Add 1 to 100 template items, or up to 100 recipe ingredients." }
            require(items.all {
                val itemTitle = text(it, "title")
                itemTitle.trim().length in 1..200 && text(it, "quantity").length <= 40 && text(it, "category").length <= 80
            }) { "Complete each ingredient or template item within the supported lengths." }
        }
    }

    /**
     * Only creations (POST) of items and meals have a parent. An absent or empty parent id yields
     * null.
     */
    private fun reference(op: LocalOperation): Pair<String, String>? {
        if (op.method != "POST" || op.kind !in setOf("item", "meal")) return null
        val data = op.body["data"] as? JsonObject ?: return null
        val value = (data[if (op.kind == "item") "listId" else "recipeId"] as? JsonPrimitive)?.contentOrNull?.nullable() ?: return null
        return value to (if (op.kind == "item") "list" else "recipe")
    }
    private fun String?.nullable() = this?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Takes the latest queued operation on the parent entity for the same user and household. With
     * none queued, the parent is assumed to exist remotely and null is returned.
     */
    fun dependency(outbox: List<LocalOperation>, op: LocalOperation): String? {
        val (entity, kind) = reference(op) ?: return null
        val creation = outbox.lastOrNull { it.entityId == entity && it.userId == op.userId && it.householdId == op.householdId }
            ?: return null
        if (creation.kind != kind || creation.optimistic?.deleted == true)
            throw IllegalArgumentException("The selected list or recipe is being removed. Choose another one.")
        // A nonzero base revision means the parent already exists on the server, so there is
        // nothing to wait for. Otherwise the child waits on that operation's id.
        if (creation.base != null && creation.base.revision != 0L) return null
        return creation.id
    }

    fun initialize(outbox: List<LocalOperation>, snapshot: Snapshot, hasMore: Boolean): List<LocalOperation> {
        // A partial snapshot cannot prove a parent is missing, so the outbox is returned
        // unchanged.
        if (hasMore) return outbox
        val localIds = outbox.map { it.id }.toSet()
        return outbox.map { operation ->
            val reference = reference(operation)
            if (reference == null || operation.status != "pending") return@map operation
            val (entityId, kind) = reference
            val remotePresent = snapshot.records.any { it.id == entityId && it.kind == kind && !it.deleted }
            val localFuture = outbox.lastOrNull { it.entityId == entityId && it.kind == kind && it.userId == operation.userId && it.householdId == operation.householdId }
            when {
                // The parent is neither on the server nor queued. dependsOn is kept only if it
                // still names an operation in the outbox.
                !remotePresent && localFuture == null -> operation.copy(
                    dependsOn = operation.dependsOn?.takeIf { it in localIds },
                    status = "conflict", errorCode = "parent_not_created",
                )
                // The dependency no longer exists in the outbox. It is cleared when the parent is
                // on the server, or else re-pointed at the latest queued operation on the parent.
                operation.dependsOn != null && operation.dependsOn !in localIds -> operation.copy(
                    dependsOn = if (remotePresent) null else localFuture?.id,
                )
                else -> operation
            }
        }
    }

    /**
     * Deterministic: the same household UUID always gives the same id. A string that is not a UUID
     * makes UUID.fromString throw.
     */
    fun preferencesId(household: String): String {
        val parsed = UUID.fromString(household)
        val name = ByteBuffer.allocate(16).putLong(parsed.mostSignificantBits).putLong(parsed.leastSignificantBits).array()
        val bytes = MessageDigest.getInstance("SHA-1").digest(name + "calendar:meal-preferences:v1".toByteArray())
        // These two lines set the version nibble to 5 and the variant bits to 10, following the
        // name-based SHA-1 UUID layout.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        val buffer = ByteBuffer.wrap(bytes)
        // The SHA-1 digest is 20 bytes long. Only its first 16 are read, as two big-endian longs.
        return UUID(buffer.long, buffer.long).toString()
    }
}

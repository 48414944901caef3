/*
 * Keeps calendar reminder sources and scheduled reminder plans in a local SQLite database, storing
 * each payload as AES-GCM-encrypted JSON under a 32-byte key that is generated once and saved in
 * the vault as Base64. Plan rows are keyed by the SHA-256 hash of the plan id, and rows whose
 * parent column holds a hash are snoozes hanging off a base plan. replace and rebuild regenerate
 * base plans through the policy planner, then finishRebuild drops orphaned snoozes, re-seals
 * future ones, deletes past plans and trims. A delivered ledger of hashed ids lets next skip
 * reminders already shown.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class CalendarReminderStore(context: Context) : SQLiteOpenHelper(context.applicationContext, "calendar-reminders-v3.db", null, 1) {
  private val vault = Vault(context)
  private val random = SecureRandom()
  private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
  /**
   * Cached on first access, so hasKey keeps reporting what the vault held then, even after key has
   * generated and stored a new one.
   */
  private val savedKey by lazy { vault.get("reminder-db-key") }
  private val key by lazy {
    // On first use this decodes the stored key or creates 32 random bytes, saving them before any
    // blob is sealed.
    val bytes = savedKey?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(32).also {
      random.nextBytes(it); vault.put("reminder-db-key", Base64.encodeToString(it, Base64.NO_WRAP))
    }
    SecretKeySpec(bytes, "AES")
  }
  private val db get() = writableDatabase
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  private val planSerializer = CalendarReminderPlan.serializer()
  private val sourceSerializer = CalendarReminderSource.serializer()
  private val insertPlanSql = "INSERT OR REPLACE INTO reminder_plans(key,parent,at,data) VALUES(?,?,?,?)"

  override fun onCreate(db: SQLiteDatabase) {
    // CHECK(id=1) limits the meta table to a single row.
    db.execSQL("CREATE TABLE reminder_meta(id INTEGER PRIMARY KEY CHECK(id=1), household BLOB)")
    db.execSQL("CREATE TABLE reminder_sources(id INTEGER PRIMARY KEY, data BLOB NOT NULL)")
    db.execSQL("CREATE TABLE reminder_plans(key TEXT PRIMARY KEY, parent TEXT, at INTEGER NOT NULL, data BLOB NOT NULL)")
    // Matches the ORDER BY at,key used by next, trim and keys.
    db.execSQL("CREATE INDEX reminder_plans_at ON reminder_plans(at,key)")
    db.execSQL("CREATE TABLE reminder_delivered(key TEXT PRIMARY KEY, at INTEGER NOT NULL)")
  }

  /**
   * Any version change throws, so the database can only be opened at version 1.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Nothing = error("Unsupported reminder database upgrade $oldVersion to $newVersion")

  // Sealed blobs are a 12-byte GCM nonce followed by the encrypted JSON.
  private fun <T> seal(serializer: KSerializer<T>, value: T): ByteArray {
    // A fresh random nonce per call; a 100-byte JSON seals to 12 + 100 + 16 tag = 128 bytes.
    val nonce = ByteArray(12).also(random::nextBytes)
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
    return nonce + cipher.doFinal(json.encodeToString(serializer, value).encodeToByteArray())
  }

  private fun <T> open(serializer: KSerializer<T>, value: ByteArray): T {
    // doFinal checks the GCM tag and throws if the blob was altered or sealed under another key.
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, value, 0, 12))
    return json.decodeFromString(serializer, cipher.doFinal(value, 12, value.size - 12).decodeToString())
  }

  /**
   * Deterministic, so the same id always maps to the same 44-character row key.
   */
  private fun hash(id: String) = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(id.encodeToByteArray()), Base64.NO_WRAP)

  /**
   * Success is marked only if work returns; an exception rolls back, and endTransaction always
   * runs.
   */
  fun <T> transaction(work: () -> T): T {
    db.beginTransaction()
    try {
      return work().also { db.setTransactionSuccessful() }
    } finally {
      db.endTransaction()
    }
  }

  fun initialized() = db.rawQuery("SELECT 1 FROM reminder_meta", null).use { it.moveToFirst() }
  fun hasKey() = savedKey != null

  fun initialize() {
    // Forces the key to load or be created, throwing IllegalStateException unless it is 32 bytes.
    check(key.encoded.size == 32)
    // OR IGNORE leaves an existing household blob untouched.
    db.execSQL("INSERT OR IGNORE INTO reminder_meta(id) VALUES(1)")
  }

  fun household() = db.rawQuery("SELECT household FROM reminder_meta", null)
    .use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) open(Household.serializer(), cursor.getBlob(0)) else null }

  fun replace(household: Household, sources: Sequence<CalendarReminderSource>, preferences: ReminderPreferences, after: Long) {
    val planner = CalendarReminderPolicy.planner(household, preferences)
    db.execSQL("INSERT OR REPLACE INTO reminder_meta(id,household) VALUES(1,?)", arrayOf(seal(Household.serializer(), household)))
    // Only base plans are deleted; snoozes survive here and are dropped by finishRebuild if their
    // base is not reinserted.
    db.delete("reminder_sources", null, null); db.delete("reminder_plans", "parent IS NULL", null)
    // Sources get ascending INTEGER PRIMARY KEY ids, so rebuild's ORDER BY id replays them in
    // insertion order.
    db.compileStatement("INSERT INTO reminder_sources(data) VALUES(?)").use { sourceInsert ->
      db.compileStatement(insertPlanSql).use { insert ->
        sources.forEach { source ->
          sourceInsert.bindBlob(1, seal(sourceSerializer, source)); sourceInsert.executeInsert()
          // OR REPLACE means a repeated plan id overwrites the earlier row.
          planner(source).forEach { insert.insertPlan(it) }
        }
      }
    }
    finishRebuild(household, preferences, after)
  }

  fun rebuild(household: Household, preferences: ReminderPreferences, after: Long) {
    val planner = CalendarReminderPolicy.planner(household, preferences)
    db.delete("reminder_plans", "parent IS NULL", null)
    // When reminders are disabled no base plans are inserted, so finishRebuild then deletes every
    // snooze as an orphan.
    if (preferences.enabled) db.rawQuery("SELECT data FROM reminder_sources ORDER BY id", null).use { cursor ->
      db.compileStatement(insertPlanSql).use { insert ->
        while (cursor.moveToNext()) planner(open(sourceSerializer, cursor.getBlob(0))).forEach { insert.insertPlan(it) }
      }
    }
    finishRebuild(household, preferences, after)
  }

  private fun finishRebuild(household: Household, preferences: ReminderPreferences, after: Long) {
    // Removes snoozes whose parent hash no longer names a base plan.
    db.execSQL("DELETE FROM reminder_plans WHERE parent IS NOT NULL AND NOT EXISTS (SELECT 1 FROM reminder_plans base WHERE base.key=reminder_plans.parent AND base.parent IS NULL)")
    val presentation = CalendarReminderPolicy.presentation(household)
    // Only future snoozes are re-sealed with current sound, locale and clock format; past ones are
    // deleted below.
    forEachPlan("WHERE parent IS NOT NULL AND at>?", arrayOf(after.toString())) { item ->
      val sound = if (preferences.sound == "silent" || CalendarReminderPolicy.quiet(Instant.ofEpochMilli(item.at), household.timeZone, preferences)) "silent" else "default"
      val updated = item.copy(sound = sound, locale = presentation.locale, twelve = presentation.twelve)
      db.execSQL("UPDATE reminder_plans SET data=? WHERE key=?", arrayOf(seal(planSerializer, updated), hash(item.id)))
    }
    // Deletes base and snooze plans at or before after.
    db.delete("reminder_plans", "at<=?", arrayOf(after.toString()))
    trim()
  }

  private fun SQLiteStatement.insertPlan(item: CalendarReminderPlan) {
    // A null parentId binds NULL, which marks the row as a base plan.
    bindString(1, hash(item.id)); item.parentId?.let { bindString(2, hash(it)) } ?: bindNull(2); bindLong(3, item.at); bindBlob(4, seal(planSerializer, item)); executeInsert()
  }

  fun put(item: CalendarReminderPlan) = db.compileStatement(insertPlanSql).use { it.insertPlan(item) }

  /**
   * OFFSET 10000 with LIMIT -1 selects every row past the earliest 10000 by at,key; with 10005
   * rows, the 5 latest go.
   */
  fun trim() = db.execSQL("DELETE FROM reminder_plans WHERE key IN (SELECT key FROM reminder_plans ORDER BY at,key LIMIT -1 OFFSET 10000)")

  fun plan(id: String): CalendarReminderPlan? = db.rawQuery("SELECT data FROM reminder_plans WHERE key=?", arrayOf(hash(id)))
    .use { cursor -> if (cursor.moveToFirst()) cursor.readPlan() else null }

  fun has(id: String): Boolean = db.rawQuery("SELECT 1 FROM reminder_plans WHERE key=?", arrayOf(hash(id))).use { it.moveToFirst() }

  /**
   * Deletes only the snoozes; the base plan itself stays.
   */
  fun removeSnoozes(parent: String) {
    db.delete("reminder_plans", "parent=?", arrayOf(hash(parent)))
  }

  /**
   * Skips delivered plans, unlike due, which returns every plan in its window.
   */
  fun next(after: Long): Long? = db.rawQuery("SELECT at FROM reminder_plans p WHERE at>? AND NOT EXISTS (SELECT 1 FROM reminder_delivered d WHERE d.key=p.key) ORDER BY at,key LIMIT 1", arrayOf(after.toString()))
    .use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

  /**
   * The window is (after, through], so a plan exactly at after is excluded.
   */
  fun due(after: Long, through: Long, process: (CalendarReminderPlan) -> Unit) {
    forEachPlan("WHERE at>? AND at<=?", arrayOf(after.toString(), through.toString()), process)
  }

  fun keys(limit: Int) = buildList { forEachPlan("ORDER BY at,key LIMIT ?", arrayOf(limit.toString())) { add(it.id) } }

  private fun forEachPlan(where: String, args: Array<String>, process: (CalendarReminderPlan) -> Unit) {
    db.rawQuery("SELECT data FROM reminder_plans $where", args).use { cursor ->
      while (cursor.moveToNext()) process(cursor.readPlan())
    }
  }

  private fun android.database.Cursor.readPlan() = open(planSerializer, getBlob(0))

  fun delivered(id: String) = db.rawQuery("SELECT 1 FROM reminder_delivered WHERE key=?", arrayOf(hash(id))).use { it.moveToFirst() }

  /**
   * REPLACE overwrites the time when an id is marked again.
   */
  fun mark(id: String, at: Long) = db.execSQL("INSERT OR REPLACE INTO reminder_delivered(key,at) VALUES(?,?)", arrayOf(hash(id), at))

  fun pruneLedger(now: Long) {
    // 45 days is 3,888,000,000 ms; entries at or before now minus that are removed.
    db.delete("reminder_delivered", "at<=?", arrayOf((now - 45 * 24 * 60 * 60_000L).toString()))
    // Keeps the 20000 most recent entries.
    db.execSQL("DELETE FROM reminder_delivered WHERE key IN (SELECT key FROM reminder_delivered ORDER BY at DESC LIMIT -1 OFFSET 20000)")
  }

  /**
   * Empties every table in one transaction but leaves the key in the vault.
   */
  fun clear() = transaction { listOf("reminder_sources", "reminder_plans", "reminder_delivered", "reminder_meta").forEach { db.delete(it, null, null) } }
}

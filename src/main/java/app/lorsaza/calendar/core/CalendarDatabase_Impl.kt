/*
 * Builds the version-3 schema of the snapshots, snapshot_chunks and outbox tables for
 * CalendarDatabase, checks an opened file against that schema, and hands out one shared
 * CalendarDao. Room uses the delegate from createOpenDelegate: a new file goes through
 * createAllTables, every open goes through onOpen, and onValidateSchema checks the tables after
 * creation or migration. The table names listed in createAllTables, dropAllTables, the
 * invalidation tracker and clearAllTables must be kept in step when an entity is added.
 */
package app.lorsaza.calendar.core

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL"])
internal class CalendarDatabase_Impl : CalendarDatabase() {
  /**
   * Created on the first calendar() call and reused after that, so all callers share one
   * CalendarDao_Impl bound to this database.
   */
  private val _calendarDao: Lazy<CalendarDao> = lazy {
    CalendarDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 must match the @Database version. The first hash string is also written into
    // room_master_table by createAllTables, so later opens can compare it.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "c0ddf17f203ffac57699221097f83c90", "b65b3b3d14ebfcf5cfc8221468f440ac") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Creates every table directly in its version-3 form, including lastCheckedAt and
        // snapshot_chunks, which older files only get through migrations.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snapshots` (`scope` TEXT NOT NULL, `payload` TEXT NOT NULL, `lastCheckedAt` TEXT, PRIMARY KEY(`scope`))")
        // The cascade means that deleting snapshot 'week' also removes chunks ('week',0),
        // ('week',1) and any further parts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snapshot_chunks` (`scope` TEXT NOT NULL, `part` INTEGER NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`scope`, `part`), FOREIGN KEY(`scope`) REFERENCES `snapshots`(`scope`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `scope` TEXT NOT NULL, `userId` TEXT NOT NULL, `path` TEXT NOT NULL, `method` TEXT NOT NULL, `body` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `failed` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the expected identity hash in one fixed row. It must equal the first hash passed
        // to RoomOpenDelegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0ddf17f203ffac57699221097f83c90')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `snapshot_chunks`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the file, and
      // returns false with an Expected/Found message at the first mismatch.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSnapshots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The fourth argument is the column's position in the primary key, and 0 means the column
        // is not part of the key.
        _columnsSnapshots.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshots.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Not null is false because migration 2→3 adds this column with ALTER TABLE, which leaves
        // NULL in the older rows.
        _columnsSnapshots.put("lastCheckedAt", TableInfo.Column("lastCheckedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSnapshots: TableInfo = TableInfo("snapshots", _columnsSnapshots, _foreignKeysSnapshots, _indicesSnapshots)
        val _existingSnapshots: TableInfo = read(connection, "snapshots")
        if (!_infoSnapshots.equals(_existingSnapshots)) {
          return ValidationResult(false, """
              |snapshots(app.lorsaza.calendar.core.CachedSnapshot).
              | Expected:
              |""".trimMargin() + _infoSnapshots + """

              | Found:
              |""".trimMargin() + _existingSnapshots)
        }
        val _columnsSnapshotChunks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSnapshotChunks.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1 and 2 form the composite key (scope, part), so a single scope can hold parts
        // 0, 1 and 2.
        _columnsSnapshotChunks.put("part", TableInfo.Column("part", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotChunks.put("payload", TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnapshotChunks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This must match both createAllTables and migration 1→2: CASCADE on delete and NO ACTION
        // on update, which is what SQLite uses when the migration names no update action.
        _foreignKeysSnapshotChunks.add(TableInfo.ForeignKey("snapshots", "CASCADE", "NO ACTION",
            listOf("scope"), listOf("scope")))
        val _indicesSnapshotChunks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSnapshotChunks: TableInfo = TableInfo("snapshot_chunks", _columnsSnapshotChunks,
            _foreignKeysSnapshotChunks, _indicesSnapshotChunks)
        val _existingSnapshotChunks: TableInfo = read(connection, "snapshot_chunks")
        if (!_infoSnapshotChunks.equals(_existingSnapshotChunks)) {
          return ValidationResult(false, """
              |snapshot_chunks(app.lorsaza.calendar.core.CachedSnapshotChunk).
              | Expected:
              |""".trimMargin() + _infoSnapshotChunks + """

              | Found:
              |""".trimMargin() + _existingSnapshotChunks)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("method", TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Outbox has no foreign key, so its rows stay when the snapshot with the same scope is
        // deleted.
        _columnsOutbox.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return ValidationResult(false, """
              |outbox(app.lorsaza.calendar.core.PendingAction).
              | Expected:
              |""".trimMargin() + _infoOutbox + """

              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "snapshots", "snapshot_chunks",
        "outbox")
  }

  public override fun clearAllTables() {
    // The true argument records that the schema has foreign keys, since snapshot_chunks references
    // snapshots.
    super.performClear(true, "snapshots", "snapshot_chunks", "outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CalendarDao::class, CalendarDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations are declared, so upgrading from version 1 or 2 depends on manual Migration
   * objects such as those in CalendarDatabase.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun calendar(): CalendarDao = _calendarDao.value
}

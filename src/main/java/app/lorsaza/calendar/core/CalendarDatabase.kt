/*
 * Declares the Room database over three entity tables at schema version 3, with two manual
 * migrations that each raise an older file by one version, from 1 to 2 and from 2 to 3.
 */
package app.lorsaza.calendar.core

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
  entities = [CachedSnapshot::class, CachedSnapshotChunk::class, PendingAction::class],
  version = 3,
  exportSchema = true,
)
abstract class CalendarDatabase : RoomDatabase() {
  abstract fun calendar(): CalendarDao

  companion object {
    val replicaChunks = object : Migration(1, 2) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
          "CREATE TABLE snapshot_chunks (scope TEXT NOT NULL, part INTEGER NOT NULL, payload BLOB NOT NULL, PRIMARY KEY(scope, part), FOREIGN KEY(scope) REFERENCES snapshots(scope) ON DELETE CASCADE)",
        )
      }
    }

    val replicaCheckTime = object : Migration(2, 3) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // The new column is nullable, so rows that already exist simply hold NULL for it.
        db.execSQL("ALTER TABLE snapshots ADD COLUMN lastCheckedAt TEXT")
      }
    }
  }
}

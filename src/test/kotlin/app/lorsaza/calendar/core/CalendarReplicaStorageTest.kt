/*
 * Builds a version 1 database by hand, opens it through Room with both migrations, and checks that
 * old rows survive and the version reaches 3. It then writes a large replica with
 * writeReplicaPayload, which spreads it over several rows of snapshot_chunks, and reads it back
 * unchanged. Finally, a stamped single-row snapshot whose body is plain JSON must read back as
 * well.
 */
package app.lorsaza.calendar.core

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarReplicaStorageTest {
    @Test
    fun versionOneFileMigratesToThreeAndKeepsASnapshotInChunks() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = context.getDatabasePath("calendar-v1.db").apply { parentFile!!.mkdirs() }
        // The tables are created with raw SQL, so Room opens a file it did not create and has to
        // run the migrations from version 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE snapshots (scope TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(scope))")
            db.execSQL("CREATE TABLE outbox (id TEXT NOT NULL, scope TEXT NOT NULL, userId TEXT NOT NULL, path TEXT NOT NULL, method TEXT NOT NULL, body TEXT NOT NULL, createdAt INTEGER NOT NULL, failed INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO snapshots VALUES (?, ?)", arrayOf("old", "kept"))
            db.version = 1
        }
        val database = Room.databaseBuilder(context, CalendarDatabase::class.java, file.path)
            .addMigrations(CalendarDatabase.replicaChunks, CalendarDatabase.replicaCheckTime)
            .build()
        assertEquals("kept", database.calendar().snapshot("old")!!.payload)
        assertEquals(3, database.openHelper.readableDatabase.version)

        // 6000 distinct UUID strings make the serialized replica larger than one chunk, and the
        // count check below depends on that. Each UUID is built from the index's two low bytes, so
        // every name stays unique.
        val replica = CalendarSyncEngine.empty("h1").copy(notices = List(6000) { java.util.UUID.nameUUIDFromBytes(byteArrayOf(it.toByte(), (it shr 8).toByte())).toString() })
        val stamp = "@" + "0".repeat(37)
        database.writeReplicaPayload("replica:m:h1", stamp, Json, CalendarReplica.serializer(), replica)
        database.openHelper.readableDatabase.query("SELECT count(*) FROM snapshot_chunks WHERE scope=?", arrayOf("replica:m:h1")).use {
            it.moveToFirst(); assertTrue(it.getInt(0) > 1)
        }
        assertEquals(replica, database.readReplicaPayload("replica:m:h1", Json, CalendarReplica.serializer()))
        // A stamped snapshot whose body is plain JSON is read past its stamp.
        val plain = CalendarSyncEngine.empty("h2")
        database.calendar().cache(CachedSnapshot("replica:m:h2", stamp + Json.encodeToString(CalendarReplica.serializer(), plain)))
        assertEquals(plain, database.readReplicaPayload("replica:m:h2", Json, CalendarReplica.serializer()))
        database.close()
    }
}

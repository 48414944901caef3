/*
 * Implements the DAO on Room's connection API. Each method prepares its SQL on a borrowed
 * connection, binds arguments by 1-based position, steps the statement and closes it in finally.
 * Inserts go through two adapters built once in init: one replaces snapshots and one aborts on
 * clashing outbox rows. Reads run read-only outside a transaction and writes run inside one. The
 * exception is snapshot, which wraps the interface's chunked loop so that snapshotBytes and every
 * snapshotChunk call share one transaction. Single-value reads map a missing row and a SQL NULL
 * alike to Kotlin null.
 */
package app.lorsaza.calendar.core

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class CalendarDao_Impl(
  __db: RoomDatabase,
) : CalendarDao {
  /**
   * All queries run against this database, and each call borrows a connection from it through
   * performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every cache call. It writes scope, payload and lastCheckedAt
   * with INSERT OR REPLACE, so a row that clashes on a key is replaced.
   */
  private val __insertAdapterOfCachedSnapshot: EntityInsertAdapter<CachedSnapshot>

  /**
   * Uses INSERT OR ABORT, so an outbox row that breaks a constraint makes enqueue throw instead of
   * overwriting the existing row.
   */
  private val __insertAdapterOfPendingAction: EntityInsertAdapter<PendingAction>
  init {
    this.__db = __db
    this.__insertAdapterOfCachedSnapshot = object : EntityInsertAdapter<CachedSnapshot>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `snapshots` (`scope`,`payload`,`lastCheckedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedSnapshot) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.payload)
        val _tmpLastCheckedAt: String? = entity.lastCheckedAt
        // A null lastCheckedAt has to be bound as SQL NULL, because bindText takes a non-null
        // string.
        if (_tmpLastCheckedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLastCheckedAt)
        }
      }
    }
    this.__insertAdapterOfPendingAction = object : EntityInsertAdapter<PendingAction>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `outbox` (`id`,`scope`,`userId`,`path`,`method`,`body`,`createdAt`,`failed`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingAction) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scope)
        statement.bindText(3, entity.userId)
        statement.bindText(4, entity.path)
        statement.bindText(5, entity.method)
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.createdAt)
        // Booleans are stored as the integers 1 and 0, and pending reads any nonzero value back as
        // true.
        val _tmp: Int = if (entity.failed) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
  }

  /**
   * The flags are isReadOnly = false and inTransaction = true, the pattern every write here
   * follows. Reads pass true and false.
   */
  public override suspend fun cache(value: CachedSnapshot): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCachedSnapshot.insert(_connection, value)
  }

  public override suspend fun enqueue(value: PendingAction): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPendingAction.insert(_connection, value)
  }

  /**
   * Runs the interface's default chunked read inside one transaction, so the length query and
   * every chunk see the same row. Otherwise a write between chunks could change the size and trip
   * the checks in that loop.
   */
  public override suspend fun snapshot(scope: String): CachedSnapshot? =
      performInTransactionSuspending(__db) {
    super@CalendarDao_Impl.snapshot(scope)
  }

  public override suspend fun snapshotBytes(scope: String): Int? {
    // Casting to BLOB makes length count bytes rather than characters, so the total matches the
    // byte array the chunks fill. In a UTF-8 database, a payload of three two-byte characters
    // gives 6, not 3.
    val _sql: String = "SELECT length(CAST(payload AS BLOB)) FROM snapshots WHERE scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun snapshotChunk(
    scope: String,
    start: Int,
    size: Int,
  ): ByteArray? {
    val _sql: String = "SELECT substr(CAST(payload AS BLOB), ?, ?) FROM snapshots WHERE scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // start is the 1-based byte position that SQLite substr expects, which is why the caller
        // passes offset + 1.
        _stmt.bindLong(_argIndex, start.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, size.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        val _result: ByteArray?
        if (_stmt.step()) {
          val _tmp: ByteArray?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getBlob(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun snapshotScopes(prefix: String): List<String> {
    // The prefix is joined with % in SQL, so any % or _ inside the prefix also acts as a wildcard,
    // and SQLite's default LIKE ignores ASCII letter case.
    val _sql: String = "SELECT scope FROM snapshots WHERE scope LIKE ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _result: MutableList<String> = mutableListOf()
        // Returns an empty list when no scope matches.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun snapshotStamp(scope: String): String? {
    // substr on text counts characters, not bytes, so this reads the first 38 characters without
    // loading the whole payload.
    val _sql: String = "SELECT substr(payload, 1, 38) FROM snapshots WHERE scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun snapshotCheckedAt(scope: String): String? {
    // Returns null both when no row exists and when the column is null, so callers cannot tell the
    // two cases apart.
    val _sql: String = "SELECT lastCheckedAt FROM snapshots WHERE scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pending(scope: String): List<PendingAction> {
    // Ordering by createdAt and then by id puts actions queued at the same instant in one fixed
    // order.
    val _sql: String = "SELECT * FROM outbox WHERE scope=? ORDER BY createdAt,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Column positions are looked up by name once, before the loop, because SELECT * follows
        // the table's column order. A missing column throws here rather than on each row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _result: MutableList<PendingAction> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingAction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          _item =
              PendingAction(_tmpId,_tmpScope,_tmpUserId,_tmpPath,_tmpMethod,_tmpBody,_tmpCreatedAt,_tmpFailed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateReplicaCheck(
    scope: String,
    stamp: String,
    checkedAt: String,
  ): Unit {
    val _sql: String = "UPDATE snapshots SET payload=?,lastCheckedAt=? WHERE scope=?"
    // If no row has this scope, the update changes nothing and raises no error.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, checkedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        // A single step completes an UPDATE or DELETE, because such statements return no rows.
        _stmt.step()
      } finally {
        // finally closes the statement even when binding or stepping throws, so it is not left
        // open on the borrowed connection.
        _stmt.close()
      }
    }
  }

  public override suspend fun remove(id: String): Unit {
    val _sql: String = "DELETE FROM outbox WHERE id=?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the action failed instead of deleting it, so pending still returns it with failed set to
   * true.
   */
  public override suspend fun conflict(id: String): Unit {
    val _sql: String = "UPDATE outbox SET failed=1 WHERE id=?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearFamilySnapshot(scope: String): Unit {
    val _sql: String = "DELETE FROM snapshots WHERE scope=?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearFamilyQueue(scope: String): Unit {
    val _sql: String = "DELETE FROM outbox WHERE scope=?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Follows the same LIKE rules as snapshotScopes, so an empty prefix becomes '%' and deletes
   * every snapshot with a non-null scope.
   */
  public override suspend fun clearSnapshotPrefix(prefix: String): Unit {
    val _sql: String = "DELETE FROM snapshots WHERE scope LIKE ? || '%'"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one user's outbox rows across every scope, unlike clearFamilyQueue, which keys on
   * scope.
   */
  public override suspend fun clearUserOutbox(user: String): Unit {
    val _sql: String = "DELETE FROM outbox WHERE userId=?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearSnapshots(): Unit {
    val _sql: String = "DELETE FROM snapshots"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearOutbox(): Unit {
    val _sql: String = "DELETE FROM outbox"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps straight to a text, integer or blob type, so this DAO needs
     * no type converters.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}

/*
 * Reads and writes `media` rows for a Room database, turning each row into a MediaEntity by column
 * name and each MediaEntity back into bound statement arguments. Writes run inside their own
 * transaction on the shared RoomDatabase, so a failure rolls the whole call back. Reads come in
 * two forms: synchronous methods that query once and release their statement at once, and LiveData
 * methods whose query is bound once and re-run whenever Room reports a change to the `media`
 * table. Reusable delete statements are taken with acquire and must be given back with release
 * after the transaction ends.
 */
package com.evrinix.android.evrinix2.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evrinix.android.evrinix2.db.entities.MediaEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaDao_Impl implements MediaDao {
  // Database that every adapter, shared statement and query below runs on; transactions begin and
  // end on this same object.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE, so a new row that conflicts on a unique
  // constraint, such as an existing id, replaces the old row instead of failing.
  private final EntityInsertionAdapter<MediaEntity> __insertionAdapterOfMediaEntity;

  // Deletes by primary key only; every other field of the entity passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<MediaEntity> __deletionAdapterOfMediaEntity;

  // Rewrites every column of the row whose id matches; OR ABORT makes a constraint violation fail
  // the statement and throw.
  private final EntityDeletionOrUpdateAdapter<MediaEntity> __updateAdapterOfMediaEntity;

  // Kept as a field so the compiled delete is reused across calls; acquire and release must be
  // paired around each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAddedBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the adapter and statement objects around the given database; each one supplies its
  // SQL through createQuery.
  public MediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaEntity = new EntityInsertionAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the bind positions 1 to 9 used in bind below, so the two must
        // change together. nullif(?, 0) turns a bound id of 0 into NULL, so an entity whose id is
        // still 0 is written with a NULL id rather than 0.
        return "INSERT OR REPLACE INTO `media` (`id`,`evrinix_id`,`location_id`,`media_store_uri`,`media_store_date_added`,`media_store_date_modified`,`media_store_date_taken`,`status`,`app_path`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        // Example: an entity with id 0 binds 0, which the SQL turns into NULL; one with id 17
        // binds 17 and replaces any row already holding id 17.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getEvrinixId());
        stmt.bindLong(3, value.getLocationId());
        // Nullable text columns need an explicit bindNull; the other positions are primitives and
        // always get a number.
        if (value.getMediaStoreUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaStoreUri());
        }
        stmt.bindLong(5, value.getMediaStoreDateAdded());
        stmt.bindLong(6, value.getMediaStoreDateModified());
        stmt.bindLong(7, value.getMediaStoreDateTaken());
        // Status is stored as its integer code, and the read methods restore it with
        // setStatusCode.
        stmt.bindLong(8, value.getStatusCode());
        if (value.getAppPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAppPath());
        }
      }
    };
    this.__deletionAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `media` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        // Example: an entity with id 5 deletes the row with id 5 whatever its other fields hold;
        // if no such row exists nothing happens.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 9 follow the same order as the insert, and position 10 is the WHERE key.
        return "UPDATE OR ABORT `media` SET `id` = ?,`evrinix_id` = ?,`location_id` = ?,`media_store_uri` = ?,`media_store_date_added` = ?,`media_store_date_modified` = ?,`media_store_date_taken` = ?,`status` = ?,`app_path` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getEvrinixId());
        stmt.bindLong(3, value.getLocationId());
        if (value.getMediaStoreUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaStoreUri());
        }
        stmt.bindLong(5, value.getMediaStoreDateAdded());
        stmt.bindLong(6, value.getMediaStoreDateModified());
        stmt.bindLong(7, value.getMediaStoreDateTaken());
        stmt.bindLong(8, value.getStatusCode());
        if (value.getAppPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAppPath());
        }
        // The WHERE key is bound from the same getId() as position 1, so an update never changes a
        // row's id; it can only rewrite the other columns of that row.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAddedBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict: with a cutoff of 1000, a row added at 999 is removed but one
        // added at exactly 1000 stays.
        final String _query = "DELETE FROM media WHERE media_store_date_added < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of the table is removed in one statement.
        final String _query = "DELETE FROM media";
        return _query;
      }
    };
  }

  // Inserts all entities in one transaction and returns their row ids in list order, one per
  // entity. If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls
  // back every row already written by this call.
  @Override
  public long[] insertAll(final List<MediaEntity> other) {
    // Room check that this blocking call is not made from inside a suspending transaction; every
    // method here that touches the database starts with it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfMediaEntity.insertAndReturnIdsArray(other);
      // Marking success must come before endTransaction; without it the transaction is rolled back
      // when it ends.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MediaEntity location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMediaEntity.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the row whose id equals the entity's id with the entity's current field values. If
  // no row has that id nothing changes and no error is raised, since the row count is discarded.
  @Override
  public void update(final MediaEntity location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMediaEntity.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAddedBefore(final long addeddate) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement; the argument is bound before the transaction opens, and
    // the statement is only executed inside it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAddedBefore.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, addeddate);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, in finally, so the shared statement goes back for reuse
      // even when the delete throws.
      __preparedStmtOfDeleteAddedBefore.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<MediaEntity> getAll() {
    final String _sql = "SELECT * FROM media ORDER BY media_store_uri";
    // Zero arguments to bind; the query object comes from Room's pool and is returned in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passes no cancellation signal, and the cursor is read directly rather than copied first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query, so the mapping does not depend on
      // the column order of SELECT *, and a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
      final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
      final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
      final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
      // Sized from the cursor's row count so the list does not grow while rows are added.
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item = new MediaEntity();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
        _item.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
        _item.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
        _item.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
        _item.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
        _item.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
        _item.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
        _item.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
        _result.add(_item);
      }
      // An empty table yields an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed first, and then the query object goes back to Room's pool; both
      // happen even if mapping a row throws.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MediaEntity>> getAllByIds(final int[] location_ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM media WHERE id IN (");
    final int _inputSize = location_ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY media_store_uri");
    final String _sql = _stringBuilder.toString();
    // One bind argument per array element and no others, so the count must match the placeholders
    // appended above.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : location_ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Room watches the `media` table and re-runs call() after any change to it while the LiveData
    // is observed; false means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"media"}, false, new Callable<List<MediaEntity>>() {
      @Override
      public List<MediaEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
          final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
          final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
          final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
          final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
          final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MediaEntity _item_1;
            _item_1 = new MediaEntity();
            _item_1.setId(_cursor.getInt(_cursorIndexOfId));
            _item_1.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
            _item_1.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
            _item_1.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
            _item_1.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
            _item_1.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
            _item_1.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
            _item_1.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
            _item_1.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the bound statement stays open so the next
          // invalidation can re-run it.
          _cursor.close();
        }
      }

      // The bound query must outlive every re-run, so it is released only when this callable is
      // garbage-collected rather than after each call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<MediaEntity> findByName(final String name) {
    // Because LIKE is used, % and _ in the argument act as wildcards. Without them the match is
    // exact apart from SQLite's default ASCII case folding, so "A" matches "a".
    final String _sql = "SELECT * FROM media WHERE media_store_uri LIKE ? ORDER BY media_store_uri";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      // A null argument binds NULL, and LIKE NULL matches no row, so the LiveData then emits null.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"media"}, false, new Callable<MediaEntity>() {
      @Override
      public MediaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
          final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
          final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
          final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
          final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
          final MediaEntity _result;
          // Only the first row is mapped; when the cursor is empty the emitted value is null, not
          // an exception.
          if(_cursor.moveToFirst()) {
            _result = new MediaEntity();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
            _result.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
            _result.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
            _result.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
            _result.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
            _result.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
            _result.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
            _result.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<MediaEntity> findById(final int media_id) {
    final String _sql = "SELECT * FROM media WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, media_id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"media"}, false, new Callable<MediaEntity>() {
      @Override
      public MediaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
          final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
          final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
          final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
          final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
          final MediaEntity _result;
          if(_cursor.moveToFirst()) {
            _result = new MediaEntity();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
            _result.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
            _result.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
            _result.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
            _result.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
            _result.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
            _result.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
            _result.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<MediaEntity>> findByLocationId(final int location_id) {
    final String _sql = "SELECT * FROM media WHERE location_id = ? ORDER BY media_store_uri";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, location_id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"media"}, false, new Callable<List<MediaEntity>>() {
      @Override
      public List<MediaEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
          final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
          final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
          final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
          final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
          final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MediaEntity _item;
            _item = new MediaEntity();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
            _item.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
            _item.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
            _item.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
            _item.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
            _item.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
            _item.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
            _item.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(id) FROM media";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column in the result, so it is read by position rather than by
        // name.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MediaEntity> x_findByLocationId(final int location_id) {
    final String _sql = "SELECT * FROM media WHERE location_id = ? ORDER BY media_store_uri";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, location_id);
    // Runs on the caller's thread; Room by default rejects queries on the main thread unless the
    // database was built to allow them.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
      final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
      final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
      final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item;
        _item = new MediaEntity();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
        _item.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
        _item.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
        _item.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
        _item.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
        _item.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
        _item.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
        _item.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MediaEntity x_findById(final int media_id) {
    final String _sql = "SELECT * FROM media WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, media_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
      final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
      final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
      final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
      final MediaEntity _result;
      // The id is matched by equality, so at most the first row is mapped and any later rows are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new MediaEntity();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
        _result.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
        _result.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
        _result.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
        _result.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
        _result.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
        _result.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
        _result.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MediaEntity x_findByMediaStoreUri(final String mediastoreuri) {
    final String _sql = "SELECT * FROM media WHERE media_store_uri = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mediastoreuri == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mediastoreuri);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
      final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
      final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
      final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
      final MediaEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MediaEntity();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
        _result.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
        _result.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
        _result.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
        _result.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
        _result.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
        _result.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
        _result.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MediaEntity x_findByAppPath(final String appPath) {
    final String _sql = "SELECT * FROM media WHERE app_path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (appPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvrinixId = CursorUtil.getColumnIndexOrThrow(_cursor, "evrinix_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_uri");
      final int _cursorIndexOfMediaStoreDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_added");
      final int _cursorIndexOfMediaStoreDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_modified");
      final int _cursorIndexOfMediaStoreDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "media_store_date_taken");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppPath = CursorUtil.getColumnIndexOrThrow(_cursor, "app_path");
      final MediaEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MediaEntity();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setEvrinixId(_cursor.getInt(_cursorIndexOfEvrinixId));
        _result.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
        _result.setMediaStoreUri(_cursor.getString(_cursorIndexOfMediaStoreUri));
        _result.setMediaStoreDateAdded(_cursor.getLong(_cursorIndexOfMediaStoreDateAdded));
        _result.setMediaStoreDateModified(_cursor.getLong(_cursorIndexOfMediaStoreDateModified));
        _result.setMediaStoreDateTaken(_cursor.getLong(_cursorIndexOfMediaStoreDateTaken));
        _result.setStatusCode(_cursor.getInt(_cursorIndexOfStatus));
        _result.setAppPath(_cursor.getString(_cursorIndexOfAppPath));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing in finally keeps the pooled query from leaking when a column lookup throws.
      _statement.release();
    }
  }
}

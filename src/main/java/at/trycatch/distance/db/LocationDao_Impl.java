/*
 * Implements LocationDao over a Room database for UserLocation rows: insert or replace, delete by
 * id or by origin flag, list all rows with one origin flag, and fetch one row by id. Each write
 * runs between beginTransaction and endTransaction on __db and is committed only if
 * setTransactionSuccessful is reached, so an exception rolls that call's changes back. Each read
 * acquires a pooled RoomSQLiteQuery, copies each cursor row column by column into a new
 * UserLocation, and closes the cursor and releases the query in finally. The boolean origin is
 * stored as integer 1 or 0 and read back as nonzero.
 */
package at.trycatch.distance.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.trycatch.distance.model.UserLocation;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  /**
   * Binds UserLocation fields to the insert statement below; insertAll hands it the whole array.
   */
  private final EntityInsertionAdapter __insertionAdapterOfUserLocation;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserLocation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrigin;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserLocation = new EntityInsertionAdapter<UserLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh id; any other id
        // combined with OR REPLACE overwrites the row with that id. For example, id 0 adds a new
        // row, while id 5 replaces row 5.
        return "INSERT OR REPLACE INTO `UserLocation`(`id`,`latitude`,`longitude`,`title`,`address`,`origin`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserLocation value) {
        stmt.bindLong(1, value.getId());
        stmt.bindDouble(2, value.getLatitude());
        stmt.bindDouble(3, value.getLongitude());
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddress());
        }
        // Origin is written as 1 for true and 0 for false, which matches the integer compared in
        // deleteByOrigin and getAll and the nonzero test used when rows are read back.
        final int _tmp;
        _tmp = value.isOrigin() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    // Rows are matched only by id and every other field is ignored, so a location whose id is not
    // in the table deletes nothing.
    this.__deletionAdapterOfUserLocation = new EntityDeletionOrUpdateAdapter<UserLocation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UserLocation` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserLocation value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Reused across calls, so every acquire must be paired with a release, as deleteByOrigin does
    // in its finally block.
    this.__preparedStmtOfDeleteByOrigin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM userlocation WHERE origin = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(UserLocation... locations) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All locations go in one transaction: if any insert throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back every row from this call. An empty array commits
      // nothing.
      __insertionAdapterOfUserLocation.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(UserLocation location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfUserLocation.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOrigin(boolean origin) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before the transaction starts, and the statement is released in
    // finally so it can be reused even if the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrigin.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = origin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOrigin.release(_stmt);
    }
  }

  @Override
  public List<UserLocation> getAll(boolean origin) {
    // Highest id first, so the most recently inserted rows come first when ids are assigned
    // automatically.
    final String _sql = "SELECT * FROM userlocation WHERE origin = ? ORDER BY id DESC";
    // The second argument is the number of bind parameters in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = origin ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Throws if a column is missing, so a schema mismatch fails here instead of silently
      // yielding default values.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      // Sized to the row count, so the list does not grow while rows are added.
      final List<UserLocation> _result = new ArrayList<UserLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserLocation _item;
        _item = new UserLocation();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final String _tmpTitle;
        // getString returns null for a NULL column, so a title or address that bind wrote with
        // bindNull comes back as null.
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _item.setAddress(_tmpAddress);
        final boolean _tmpOrigin;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfOrigin);
        _tmpOrigin = _tmp_1 != 0;
        _item.setOrigin(_tmpOrigin);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserLocation getById(int id) {
    final String _sql = "SELECT * FROM userlocation WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      final UserLocation _result;
      // Only the first row is read; when no row matches, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        _result = new UserLocation();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.setLongitude(_tmpLongitude);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _result.setAddress(_tmpAddress);
        final boolean _tmpOrigin;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfOrigin);
        _tmpOrigin = _tmp != 0;
        _result.setOrigin(_tmpOrigin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

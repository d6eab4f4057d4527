/*
 * Writes go through an insertion adapter, a deletion adapter or a shared delete statement, each
 * inside its own transaction. Every read goes through the private query helper, which binds an
 * optional id and mode and maps cursor rows to DrivingInformation. Single-row getters take the
 * first mapped row, and the live getters wrap the blocking reads in live(). A row is identified by
 * the pair locationId and mode.
 */
package at.trycatch.distance.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.trycatch.distance.model.DrivingInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for DrivingInformation rows, in the form of LocationDao_Impl. The LiveData
 * queries rerun their blocking twin whenever the invalidation tracker sees a write to the table.
 */
@SuppressWarnings("unchecked")
public final class DrivingInformationDao_Impl implements DrivingInformationDao {
  /**
   * Supplies the transactions, statements and invalidation tracker that every method here uses.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE means a row with the same locationId and mode overwrites the old one, so
   * fetching times again for a place never duplicates it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDrivingInformation;

  /**
   * Deletes by the full key, so only the row for that place and that mode is removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDrivingInformation;

  /**
   * Compiled once and shared; each use acquires it and releases it afterwards.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public DrivingInformationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDrivingInformation = new EntityInsertionAdapter<DrivingInformation>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices 1 to 5 below.
        return "INSERT OR REPLACE INTO `DrivingInformation`(`locationId`,`mode`,`distance`,`duration`,`status`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DrivingInformation value) {
        stmt.bindLong(1, value.getLocationId());
        stmt.bindString(2, value.getMode());
        stmt.bindLong(3, value.getDistance());
        stmt.bindLong(4, value.getDuration());
        // status may be null, which needs bindNull rather than bindString.
        if (value.getStatus() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStatus());
        }
      }
    };
    this.__deletionAdapterOfDrivingInformation = new EntityDeletionOrUpdateAdapter<DrivingInformation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DrivingInformation` WHERE `locationId` = ? AND `mode` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DrivingInformation value) {
        stmt.bindLong(1, value.getLocationId());
        stmt.bindString(2, value.getMode());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM drivinginformation WHERE locationId = ?";
      }
    };
  }

  @Override
  public void insertAll(DrivingInformation... information) {
    // The varargs become a list, so they share the list overload's single transaction.
    insertAll(Arrays.asList(information));
  }

  @Override
  public void insertAll(List<DrivingInformation> information) {
    __db.assertNotSuspendingTransaction();
    // The whole batch is one transaction. If an insert throws, endTransaction runs without
    // setTransactionSuccessful and rolls every row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDrivingInformation.insert(information);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DrivingInformation information) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes the row whose locationId and mode match the entity; a missing row just removes
      // nothing.
      __deletionAdapterOfDrivingInformation.handle(information);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(int id) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally, so the shared statement goes back even if
    // the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      // Removes the rows of every mode for that place.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public LiveData<List<DrivingInformation>> getAllLive() {
    return live(new Callable<List<DrivingInformation>>() {
      @Override
      public List<DrivingInformation> call() {
        return getAll();
      }
    });
  }

  @Override
  public LiveData<List<DrivingInformation>> getAllLive(final String mode) {
    return live(new Callable<List<DrivingInformation>>() {
      @Override
      public List<DrivingInformation> call() {
        return getAll(mode);
      }
    });
  }

  @Override
  public LiveData<List<DrivingInformation>> getByIdLive(final int id) {
    return live(new Callable<List<DrivingInformation>>() {
      @Override
      public List<DrivingInformation> call() {
        // Unlike getById(id), this keeps every mode's row for the place.
        return query("SELECT * FROM drivinginformation WHERE locationId = ?", id, null);
      }
    });
  }

  @Override
  public LiveData<DrivingInformation> getByIdLive(final int id, final String mode) {
    return live(new Callable<DrivingInformation>() {
      @Override
      public DrivingInformation call() {
        // The LiveData value is null when no row matches.
        return getById(id, mode);
      }
    });
  }

  @Override
  public List<DrivingInformation> getAll() {
    return query("SELECT * FROM drivinginformation", null, null);
  }

  @Override
  public List<DrivingInformation> getAll(String mode) {
    return query("SELECT * FROM drivinginformation WHERE mode = ?", null, mode);
  }

  @Override
  public DrivingInformation getById(int id) {
    // With several modes stored, which row comes first is left to SQLite, as the query has no
    // ORDER BY.
    return first(query("SELECT * FROM drivinginformation WHERE locationId = ?", id, null));
  }

  @Override
  public DrivingInformation getById(int id, String mode) {
    return first(query("SELECT * FROM drivinginformation WHERE locationId = ? AND mode = ?", id, mode));
  }

  private <T> LiveData<T> live(Callable<T> computeFunction) {
    // Only writes to the drivinginformation table invalidate the result; the compute function then
    // runs again and posts the new value.
    return __db.getInvalidationTracker().createLiveData(new String[]{"drivinginformation"}, false, computeFunction);
  }

  private static DrivingInformation first(List<DrivingInformation> rows) {
    // Returns null when no row matches, so callers must check for it.
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * Runs one of the queries above. The id, then the mode, fill its parameters in that order;
   * a null one is left out.
   */
  private List<DrivingInformation> query(String _sql, Integer id, String mode) {
    // The argument count is the number of non-null parameters. With id 3 and mode "walking" it is
    // 2, binding 3 at index 1 and "walking" at index 2; with the mode alone, the mode goes to
    // index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, (id == null ? 0 : 1) + (mode == null ? 0 : 1));
    int _argIndex = 1;
    if (id != null) {
      _statement.bindLong(_argIndex++, id);
    }
    if (mode != null) {
      _statement.bindString(_argIndex, mode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Indexes are looked up once per query, and a column missing from the result throws.
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Sized to the row count so the list needs no growing.
      final List<DrivingInformation> _result = new ArrayList<DrivingInformation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DrivingInformation _item = new DrivingInformation();
        _item.setLocationId(_cursor.getInt(_cursorIndexOfLocationId));
        _item.setMode(_cursor.getString(_cursorIndexOfMode));
        _item.setDistance(_cursor.getInt(_cursorIndexOfDistance));
        _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
        // A NULL status comes back as null.
        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both are freed in finally, so a failed mapping leaks neither the cursor nor the pooled
      // statement.
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Implements AppDatabase: builds the SQLite open helper whose delegate creates, drops and
 * validates the two tables, sets up change tracking for observers, wipes all rows on request, and
 * lazily creates the DAO objects. RoomOpenHelper calls createAllTables on a new file,
 * validateMigration after an upgrade, and onOpen once the database is open. onOpen stores the
 * database and starts invalidation tracking before user callbacks run. The DAO fields are volatile
 * and filled under a lock, so once set, every caller gets the same instance.
 */
package at.trycatch.distance.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO; volatile so that the unlocked null check in locationDao sees a fully constructed
  // instance.
  private volatile LocationDao _locationDao;

  private volatile DrivingInformationDao _drivingInformationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate version 4 must match the @Database version. The two hash strings passed after
    // the delegate are what RoomOpenHelper checks against the hash stored in the file, to detect a
    // schema change that no migration handled.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite key (locationId, mode) allows one DrivingInformation row per location and
        // mode value. UserLocation ids are assigned by AUTOINCREMENT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserLocation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `title` TEXT, `address` TEXT, `origin` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DrivingInformation` (`locationId` INTEGER NOT NULL, `mode` TEXT NOT NULL, `distance` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`locationId`, `mode`))");
        // The master table row written here stores the schema hash that later opens compare
        // against.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4f94afd42cc4418917c3734900ab9fb5')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `UserLocation`");
        _db.execSQL("DROP TABLE IF EXISTS `DrivingInformation`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before tracking starts and before user onOpen callbacks run, so
        // that anything they call on this RoomDatabase already has a database to use.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any Migration step and drops FTS sync triggers from the database.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after migrations. For each table it builds the expected TableInfo and compares it
      // with what TableInfo.read finds, throwing IllegalStateException on any difference in column
      // names, types, nullability, primary-key positions, foreign keys or indices. Example: if
      // MIGRATION_3_4 had left status as NOT NULL, the Found text would show notNull true and
      // opening would fail.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsUserLocation = new HashMap<String, TableInfo.Column>(6);
        // The last argument is the column's position in the primary key, where 0 means the column
        // is not part of the key; id is the sole key column, position 1.
        _columnsUserLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUserLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsUserLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsUserLocation.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsUserLocation.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsUserLocation.put("origin", new TableInfo.Column("origin", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserLocation = new TableInfo("UserLocation", _columnsUserLocation, _foreignKeysUserLocation, _indicesUserLocation);
        final TableInfo _existingUserLocation = TableInfo.read(_db, "UserLocation");
        if (! _infoUserLocation.equals(_existingUserLocation)) {
          throw new IllegalStateException("Migration didn't properly handle UserLocation(at.trycatch.distance.model.UserLocation).\n"
                  + " Expected:\n" + _infoUserLocation + "\n"
                  + " Found:\n" + _existingUserLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsDrivingInformation = new HashMap<String, TableInfo.Column>(5);
        // locationId is key position 1 and mode is position 2, matching PRIMARY KEY(`locationId`,
        // `mode`) in createAllTables. If one is changed without the other, validation fails.
        _columnsDrivingInformation.put("locationId", new TableInfo.Column("locationId", "INTEGER", true, 1));
        _columnsDrivingInformation.put("mode", new TableInfo.Column("mode", "TEXT", true, 2));
        _columnsDrivingInformation.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0));
        _columnsDrivingInformation.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsDrivingInformation.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDrivingInformation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDrivingInformation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDrivingInformation = new TableInfo("DrivingInformation", _columnsDrivingInformation, _foreignKeysDrivingInformation, _indicesDrivingInformation);
        final TableInfo _existingDrivingInformation = TableInfo.read(_db, "DrivingInformation");
        if (! _infoDrivingInformation.equals(_existingDrivingInformation)) {
          throw new IllegalStateException("Migration didn't properly handle DrivingInformation(at.trycatch.distance.model.DrivingInformation).\n"
                  + " Expected:\n" + _infoDrivingInformation + "\n"
                  + " Found:\n" + _existingDrivingInformation);
        }
      }
    }, "4f94afd42cc4418917c3734900ab9fb5", "c2d5259a0a2fe455c16eeba83c3a1200");
    // Wraps the callback in a configuration that uses the builder's context and file name, then
    // lets the configured factory create the helper. The database is opened later, when a readable
    // or writable database is first requested.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Change notifications cover exactly these two tables, so LiveData queries on either table
    // re-run after writes to it commit.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UserLocation","DrivingInformation");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UserLocation`");
      _db.execSQL("DELETE FROM `DrivingInformation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint is forced. VACUUM runs only when no
      // outer transaction is still open, because SQLite refuses VACUUM inside one. VACUUM reclaims
      // the space freed by the deletes.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    // Fast path without locking. The synchronized block checks again, so two threads racing here
    // still create only one LocationDao_Impl.
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public DrivingInformationDao drivingDao() {
    // Same double-checked creation as locationDao, locked on the same monitor (this).
    if (_drivingInformationDao != null) {
      return _drivingInformationDao;
    } else {
      synchronized(this) {
        if(_drivingInformationDao == null) {
          _drivingInformationDao = new DrivingInformationDao_Impl(this);
        }
        return _drivingInformationDao;
      }
    }
  }
}

/*
 * Holds the app-wide Room database and wraps its DAOs. LiveData getters and getAllLocationsAsync
 * return DAO results directly. Each listener-based method starts a new Thread, runs its DAO calls
 * there, and then calls the listener on that same background thread, not the main thread. The
 * database file "location" is opened with three migrations, 1 to 2, 2 to 3 and 3 to 4, so existing
 * files reach version 4 before validation.
 */
package at.trycatch.distance.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.Room;

import at.trycatch.distance.callback.DataChangedListener;
import at.trycatch.distance.callback.LocationReadyListener;
import at.trycatch.distance.callback.LocationsReadyListener;
import at.trycatch.distance.model.DrivingInformation;
import at.trycatch.distance.model.UserLocation;

import java.util.List;

public class Data {
    private final AppDatabase db;

    /**
     * Created on the first getInstance call; the Context passed to any later call is ignored.
     */
    private static Data ourInstance;

    public static Data getInstance(Context context) {
        if(ourInstance == null){
            ourInstance = new Data(context);
        }
        return ourInstance;
    }

    private Data(Context context) {
        db = Room.databaseBuilder(context, AppDatabase.class, "location")
                .addMigrations(Migrations.MIGRATION_1_2, Migrations.MIGRATION_2_3, Migrations.MIGRATION_3_4)
                .build();

    }

    public LiveData<List<DrivingInformation>> getDrivingInfoLive(){
        return db.drivingDao().getAllLive();
    }

    public LiveData<List<DrivingInformation>> getDrivingInfoLive(int locationId){
        return db.drivingDao().getByIdLive(locationId);
    }

    /**
     * Runs the DAO query on the calling thread and blocks it. The builder does not allow
     * main-thread queries, so Room rejects this call from the main thread.
     */
    public List<UserLocation> getAllLocationsAsync(){
        return db.locationDao().getAll(false);
    }

    public void getAllLocations(@NonNull final LocationsReadyListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<UserLocation> locations = db.locationDao().getAll(false);
                callback.onLocationsReady(locations);
            }
        });
        thread.start();
    }

    public void getLocation(final int id, @NonNull final LocationReadyListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UserLocation location = db.locationDao().getById(id);
                callback.onLocationReady(location);
            }
        });
        thread.start();
    }

    public void getOrigin(@NonNull final LocationReadyListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<UserLocation> locations = db.locationDao().getAll(true);
                // Calls getAll with true and reports only the first returned row, or null when the
                // list is empty; any further rows are ignored.
                callback.onLocationReady(locations.size() == 0 ? null : locations.get(0));
            }
        });
        thread.start();
    }

    public void insert(final UserLocation location){
        // Passes a null listener, so nothing is notified after the insert.
        insert(location,null);
    }

    public void insert(final UserLocation location, @Nullable final DataChangedListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                db.locationDao().insertAll(location);
                if (callback != null)
                    callback.onDataChanged();
            }
        });
        thread.start();
    }

    public void insertAll(@Nullable final DataChangedListener callback, final UserLocation... locations) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                db.locationDao().insertAll(locations);
                if (callback != null)
                    callback.onDataChanged();
            }
        });
        thread.start();
    }

    public void insertAll(@Nullable final DataChangedListener callback, final List<DrivingInformation> information) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                db.drivingDao().insertAll(information);
                if (callback != null)
                    callback.onDataChanged();
            }
        });
        thread.start();
    }

    public void delete(final UserLocation location, @NonNull final DataChangedListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                db.locationDao().delete(location);
                // The location row is deleted first, then its DrivingInformation rows, matched by
                // locationId. The two deletes run as separate statements and each commits on its
                // own.
                db.drivingDao().deleteById(location.getId());
                callback.onDataChanged();
            }
        });
        thread.start();
    }

    public void setOrigin(final UserLocation location, @NonNull final DataChangedListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Existing origin rows are deleted before the new one is inserted, so the new
                // origin is not stored alongside an older one. The caller's object is modified by
                // setOrigin(true) before it is written.
                db.locationDao().deleteByOrigin(true);
                location.setOrigin(true);
                db.locationDao().insertAll(location);
                callback.onDataChanged();
            }
        });
        thread.start();
    }
}

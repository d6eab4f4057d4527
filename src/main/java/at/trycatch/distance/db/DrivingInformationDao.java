/*
 * Declares the Room queries on the DrivingInformation table, keyed by (locationId, mode). It
 * provides REPLACE inserts, deletes by row or by location, and reads either returned once or as
 * LiveData that Room re-runs when the table changes.
 */
package at.trycatch.distance.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.trycatch.distance.model.DrivingInformation;

import java.util.List;

@Dao
public interface DrivingInformationDao {
    /**
     * REPLACE overwrites an existing row with the same locationId and mode instead of failing, so
     * writing fresh results for a location updates its rows in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(DrivingInformation... information);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<DrivingInformation> information);

    @Delete
    void delete(DrivingInformation information);

    @Query("DELETE FROM drivinginformation WHERE locationId = :id")
    void deleteById(int id);

    @Query("SELECT * FROM drivinginformation")
    LiveData<List<DrivingInformation>> getAllLive();

    @Query("SELECT * FROM drivinginformation WHERE mode = :mode")
    LiveData<List<DrivingInformation>> getAllLive(String mode);

    @Query("SELECT * FROM drivinginformation WHERE locationId = :id")
    LiveData<List<DrivingInformation>> getByIdLive(int id);

    @Query("SELECT * FROM drivinginformation")
    List<DrivingInformation> getAll();

    @Query("SELECT * FROM drivinginformation WHERE mode = :mode")
    List<DrivingInformation> getAll(String mode);

    /**
     * A location can have several mode rows, but this single-row form returns only one of them, or
     * null when none match.
     */
    @Query("SELECT * FROM drivinginformation WHERE locationId = :id")
    DrivingInformation getById(int id);

    @Query("SELECT * FROM drivinginformation WHERE locationId = :id AND mode = :mode")
    DrivingInformation getById(int id, String mode);

    @Query("SELECT * FROM drivinginformation WHERE locationId = :id AND mode = :mode")
    LiveData<DrivingInformation> getByIdLive(int id, String mode);

}

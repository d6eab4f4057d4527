/*
 * Room queries for the UserLocation table, where the origin flag separates places (false) from
 * stored origins (true); getAll and deleteByOrigin act on one side only.
 */
package at.trycatch.distance.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.trycatch.distance.model.UserLocation;

import java.util.List;

@Dao
public interface LocationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(UserLocation... locations);

    @Delete
    void delete(UserLocation location);

    @Query("DELETE FROM userlocation WHERE origin = :origin")
    void deleteByOrigin(boolean origin);

    /**
     * Highest id first, so with generated ids the newest entry leads.
     */
    @Query("SELECT * FROM userlocation WHERE origin = :origin ORDER BY id DESC")
    List<UserLocation> getAll(boolean origin);

    @Query("SELECT * FROM userlocation WHERE id = :id")
    UserLocation getById(int id);
}

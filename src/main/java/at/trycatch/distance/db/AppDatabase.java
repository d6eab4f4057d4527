/*
 * Declares the Room database holding the UserLocation and DrivingInformation tables at schema
 * version 4, with one DAO accessor per table.
 */
package at.trycatch.distance.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import at.trycatch.distance.model.DrivingInformation;
import at.trycatch.distance.model.UserLocation;

@Database(entities = {UserLocation.class, DrivingInformation.class}, version = 4)
public abstract class AppDatabase extends RoomDatabase {
    public abstract LocationDao locationDao();
    public abstract DrivingInformationDao drivingDao();

}

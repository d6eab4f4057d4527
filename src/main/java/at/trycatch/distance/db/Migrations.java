package at.trycatch.distance.db;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 1 held the places, version 2 marked one of them as origin, version 3 added one driving
 * row per place and version 4 keeps one per place and transport mode.
 */
public class Migrations {

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `UserLocation` ADD COLUMN `origin` INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `DrivingInformation` (`locationId` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`locationId`))");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The rows of version 3 were fetched for driving, the only mode it knew.
            database.execSQL("CREATE TABLE IF NOT EXISTS `DrivingInformation_new` (`locationId` INTEGER NOT NULL, `mode` TEXT NOT NULL, `distance` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`locationId`, `mode`))");
            database.execSQL("INSERT INTO `DrivingInformation_new` (`locationId`, `mode`, `distance`, `duration`, `status`) SELECT `locationId`, 'driving', `distance`, `duration`, `status` FROM `DrivingInformation`");
            database.execSQL("DROP TABLE `DrivingInformation`");
            database.execSQL("ALTER TABLE `DrivingInformation_new` RENAME TO `DrivingInformation`");
        }
    };
}

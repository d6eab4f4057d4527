/*
 * Builds a version-1 database file by hand, with the UserLocation table and one row, and sets its
 * version to 1. It then reads the rows through the app's data layer and checks three things: the
 * row keeps its title, the migrated row reads as not an origin, and the file now reports schema
 * version 4.
 */
package at.trycatch.distance

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test

class DataTest : AppTest() {
    @Test
    fun versionOneFileOpensAtVersionFour() {
        val file = app.getDatabasePath("location").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `UserLocation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `title` TEXT, `address` TEXT)")
            execSQL("INSERT INTO UserLocation (latitude, longitude, title, address) VALUES (47.0, 15.4, 'Graz', 'Hauptplatz')")
            version = 1
            close()
        }
        val rows = stored()
        assertEquals(listOf("Graz"), rows.map { it.title })
        assertEquals(false, rows[0].isOrigin)
        SQLiteDatabase.openDatabase(file.path, null, 0).use { assertEquals(4, it.version) }
    }
}

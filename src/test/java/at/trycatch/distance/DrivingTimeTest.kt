/*
 * Runs the driving-time fetch end to end. A request for the stored places writes one row per
 * place, with its status and mode, and records an overall status in the driving_status preference.
 * The list and the place screen then show the stored times. The other tests cover the cases that
 * send no request: a short move without force, or a feature left locked. They also cover how a
 * network error, a failed element and a bad transport mode are recorded.
 */
package at.trycatch.distance

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.trycatch.distance.activity.MainActivity
import at.trycatch.distance.db.DrivingStatus
import at.trycatch.distance.service.FetchDrivingTimeIntentService.Companion.updateDrivingTimes
import at.trycatch.distance.service.FetchDrivingTimeIntentService.Companion.updateDrivingTimesByForce
import com.android.volley.NetworkDispatcher
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DrivingTimeTest : AppTest() {
    private val graz = LatLng(47.07, 15.44)

    @Test
    fun oneRequestStoresEachPlacesTimeShownOnListAndPlaceScreen() {
        settings.setDrivingTimeTemporarilyEnabled(true)
        settings.setLastKnownLocation(fix(graz.latitude, graz.longitude))
        val places = store(place("Wien", 48.21, 16.37), place("Salzburg", 47.80, 13.04))
        drive { updateDrivingTimes(it, graz) }
        // the request's queue is stopped, so its worker threads end
        waitUntil { Thread.getAllStackTraces().keys.none { it is NetworkDispatcher } }
        assertEquals(0, Thread.getAllStackTraces().keys.count { it is NetworkDispatcher })
        // Rows are sorted by location id so that they line up with the sorted ids of the stored
        // places.
        val rows = drivingRows(2).sortedBy { it.locationId }
        assertEquals(places.map { it.id }.sorted(), rows.map { it.locationId })
        assertEquals(listOf("OK", "OK"), rows.map { it.status })
        assertEquals(listOf("driving", "driving"), rows.map { it.mode })
        assertEquals("OK", prefs().getString("driving_status", null))

        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rvLocations)
        // Child 0 is the origin row, so row 2 holds a place; the wait ends when it grows a fourth
        // cell, its driving time.
        waitUntil { rows(list).getOrNull(2)?.size == 4 }
        assertEquals(listOf("Wien", "Wien Hauptplatz", "144.73 km", "188 km, 3 h 8 min"), rows(list)[2])
        val icon = list.getChildAt(2).findViewById<TextView>(R.id.tv_driving).compoundDrawables[0]
        // A grey car icon sits in front of the driving text.
        assertEquals(R.drawable.ic_inline_car_grey, shadowOf(icon).createdFromResId)

        val screen = openPlace(places.first { it.title == "Wien" }.id)
        waitUntil { text(screen, R.id.tvDriving).isNotEmpty() }
        assertEquals("188 km, 3 h 8 min", text(screen, R.id.tvDriving))
    }

    @Test
    fun noRefetchWithin500mUnlessForcedAndANetworkErrorKeepsTheOffset() {
        settings.setDrivingTimeTemporarilyEnabled(true)
        store(place())
        drive { updateDrivingTimes(it, graz) }
        // Port 1 on the loopback address takes no connection, so any request sent after this line
        // fails. The move to 47.072 is 0.002° of latitude, about 222 m, and the status still
        // reading OK shows that no request went out.
        settings.setDistanceMatrixUrl("http://127.0.0.1:1/json")
        drive { updateDrivingTimes(it, LatLng(47.072, 15.44)) }
        assertEquals("OK", prefs().getString("driving_status", null))

        // Forcing skips the distance check, so this request reaches the dead URL. The recorded
        // status becomes NETWORK_ERROR, and the last driving offset keeps the first fetch's
        // latitude of 47.07 rather than 47.072.
        drive { updateDrivingTimesByForce(it, LatLng(47.072, 15.44)) }
        assertEquals("NETWORK_ERROR", prefs().getString("driving_status", null))
        assertEquals(47.07, DrivingStatus(app).getLastDrivingOffset("driving").latitude, 1e-5)
    }

    @Test
    fun aFailedElementIsStoredAndShownAsNA() {
        settings.setDrivingTimeTemporarilyEnabled(true)
        val newYork = store(place("New York", 40.71, -74.0))[0]
        drive { updateDrivingTimes(it, graz) }
        // A place with no driving route still gets a stored row carrying the element's
        // ZERO_RESULTS status; the place screen turns that status into N/A.
        assertEquals("ZERO_RESULTS", drivingRows(1)[0].status)
        val screen = openPlace(newYork.id)
        waitUntil { text(screen, R.id.tvDriving).isNotEmpty() }
        assertEquals("N/A", text(screen, R.id.tvDriving))
    }

    @Test
    fun aStatusOtherThanOkIsRecorded() {
        settings.setDrivingTimeTemporarilyEnabled(true)
        // With transport mode flying, the answer's top-level status, INVALID_REQUEST, is what
        // lands in driving_status.
        prefs().edit().putString("transport_mode", "flying").commit()
        store(place())
        drive { updateDrivingTimes(it, graz) }
        assertEquals("INVALID_REQUEST", prefs().getString("driving_status", null))
    }

    @Test
    fun lockedDrivingTimeAsksNothing() {
        // Driving time is never enabled in this test, so even a forced update sends nothing and
        // driving_status stays unset.
        store(place())
        drive { updateDrivingTimesByForce(it, graz) }
        assertNull(prefs().getString("driving_status", null))
    }
}

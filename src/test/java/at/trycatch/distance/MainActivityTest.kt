/*
 * Exercises the launcher screen's list. It covers the origin row and the place rows with air
 * distance in the chosen unit, and opening a place. It also covers switching the origin between a
 * picked place and the current location, the add button handing the last fix to the picker, and
 * the location permission request. A last test feeds a location fix that moves the
 * current-location origin. Rows are compared as lists of their cell texts, and waitForRows waits
 * for the expected list before returning it.
 */
package at.trycatch.distance

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import at.trycatch.distance.activity.LocationActivity
import at.trycatch.distance.activity.MainActivity
import at.trycatch.distance.activity.PickLocationActivity
import at.trycatch.distance.component.LocationUpdateProvider
import at.trycatch.distance.service.FetchDrivingTimeIntentService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.isNull
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    /**
     * Cells of the origin row while the current location is the origin.
     */
    private val origin = listOf("Distance from", "current location")

    /** Graz is the last known location, Wien 144.73 km away is stored. */
    fun start(): MainActivity {
        settings.setLastKnownLocation(fix(47.07, 15.44))
        store(place("Wien", 48.21, 16.37))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The RecyclerView that holds the origin row and the place rows.
     */
    fun list(screen: MainActivity) = screen.findViewById<RecyclerView>(R.id.rvLocations)

    /**
     * Waits until the list shows exactly the expected rows, then returns what it actually shows.
     * That way a timed-out wait still fails the caller's assertion with the real rows.
     */
    fun waitForRows(screen: MainActivity, vararg expected: List<String>): List<List<String>> {
        waitUntil { rows(list(screen)) == expected.toList() }
        return rows(list(screen))
    }

    @Test
    fun listsPlacesWithAirDistanceInTheChosenUnit() {
        val screen = start()
        assertEquals(listOf(origin, listOf("Wien", "Wien Hauptplatz", "144.73 km")),
                waitForRows(screen, origin, listOf("Wien", "Wien Hauptplatz", "144.73 km")))

        // The unit is switched to miles and a new screen is built, which shows 144.73 km ×
        // 0.621371 ≈ 89.93 mi.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit", "mi").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let {
            assertEquals(listOf(origin, listOf("Wien", "Wien Hauptplatz", "89.93 mi")),
                    waitForRows(it, origin, listOf("Wien", "Wien Hauptplatz", "89.93 mi")))
        }
    }

    @Test
    fun tappingAPlaceOpensIt() {
        val screen = start()
        waitUntil { list(screen).childCount == 2 }
        // Child 0 is the origin row, so child 1 is the stored place.
        list(screen).getChildAt(1).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LocationActivity::class.java.name, next.component!!.className)
        // The place id travels as an int extra, with -1 as the fallback when it is missing.
        assertEquals(stored()[0].id, next.getIntExtra("at.trycatch.distance.LOCATION_ID_EXTRA", -1))
    }

    /**
     * Tapping the origin row opens a list dialog. Item 1 picks a place and item 0 returns to the
     * current location, as the test below uses them.
     */
    fun chooseOrigin(screen: MainActivity, item: Int) {
        waitUntil { list(screen).childCount == 2 }
        list(screen).getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, 0) }
    }

    @Test
    fun theOriginRowSwitchesBetweenPickedPlaceAndCurrentLocation() {
        val screen = start()
        chooseOrigin(screen, 1)
        val picker = shadowOf(screen).nextStartedActivityForResult
        // The picker is told it is changing the origin, not adding a place.
        assertTrue(picker.intent.getBooleanExtra("at.trycatch.distance.ORIGIN_CHANGE_EXTRA", false))
        // The origin is stored before the result comes back, and result code 200 is the code the
        // picker finishes with in origin mode.
        storeOrigin(place("Salzburg", 47.80, 13.04))
        shadowOf(screen).receiveResult(picker.intent, 200, null)
        assertEquals(1, settings.origin)
        val picked = listOf("Distance from", "Salzburg Hauptplatz")
        // Measured from the picked origin, Wien is 252.60 km away, so the list now uses the new
        // origin for its distances.
        assertEquals(listOf(picked, listOf("Wien", "Wien Hauptplatz", "252.60 km")),
                waitForRows(screen, picked, listOf("Wien", "Wien Hauptplatz", "252.60 km")))
        // Changing the origin starts a service whose intent carries force set to true.
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("force", false))

        chooseOrigin(screen, 0)
        assertEquals(0, settings.origin)
        // Choosing item 0 resets the setting to 0 and brings back the current-location row with
        // the original 144.73 km.
        assertEquals(origin, waitForRows(screen, origin, listOf("Wien", "Wien Hauptplatz", "144.73 km"))[0])
    }

    @Test
    fun theAddButtonPicksAPlaceFromTheLastKnownLocation() {
        val screen = start()
        screen.findViewById<View>(R.id.fab).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(PickLocationActivity::class.java.name, next.component!!.className)
        val location = next.getParcelableExtra<Location>("at.trycatch.distance.LOCATION_DATA_EXTRA")!!
        assertEquals(47.07, location.latitude, 1e-4)
        assertEquals(15.44, location.longitude, 1e-4)
    }

    @Test
    fun aMissingPermissionIsAskedForAndAGrantStartsUpdates() {
        val screen = start()
        // Starting without the location permission makes the screen ask for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])

        val client = mock(FusedLocationProviderClient::class.java)
        val provider: LocationUpdateProvider = field(screen, "locationUpdateProvider")
        // Replaces the provider's fused location client with a mock through reflection, so the
        // request for updates can be verified.
        setField(provider, "mLocationClient", client)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is delivered by calling the screen's callback directly, with request code 2.
        screen.onRequestPermissionsResult(2, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Updates are requested with a null looper.
        verify(client).requestLocationUpdates(any(), any(LocationCallback::class.java), isNull())
    }

    @Test
    fun aFixIsStoredAndMovesTheCurrentLocationOrigin() {
        val screen = start()
        val provider: LocationUpdateProvider = field(screen, "locationUpdateProvider")
        // Feeds a fix straight into the provider's private callback, as the fused client would
        // deliver it.
        field<LocationCallback>(provider, "mLocationCallback").onLocationResult(LocationResult.create(listOf(fix(48.20, 16.37))))
        // The last known latitude is kept as a Float, so the check compares it with 48.20f.
        assertEquals(48.20f, settings.lastKnownLatitude)
        // The new fix is 0.01° of latitude short of Wien, from 48.20 to 48.21, which is about 1.11
        // km.
        val moved = listOf("Wien", "Wien Hauptplatz", "1.11 km")
        assertEquals(listOf(origin, moved), waitForRows(screen, origin, moved))
        // The fix also starts the driving-time service.
        assertEquals(FetchDrivingTimeIntentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}

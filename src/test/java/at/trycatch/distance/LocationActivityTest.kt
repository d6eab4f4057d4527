/*
 * Exercises the place screen: its title, address and air distance from a picked origin. It checks
 * that an origin answering after the place still renders, and covers rename and delete through
 * confirm dialogs. It also covers the open-in-maps intent, the hidden tap counter that toggles
 * driving time, and the map markers with the zoom toggle. Menu actions go through confirm, which
 * taps a menu item, lets the caller edit the newest dialog and presses its positive button.
 */
package at.trycatch.distance

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import at.trycatch.distance.activity.LocationActivity
import at.trycatch.distance.callback.LocationReadyListener
import at.trycatch.distance.db.Data
import at.trycatch.distance.model.DrivingInformation
import com.google.android.gms.maps.model.MarkerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LocationActivityTest : AppTest() {
    /** Stores a place and an origin 144.7 km apart and opens the place screen once both show. */
    fun open(): LocationActivity {
        val place = store(place("Wien", 48.21, 16.37))[0]
        storeOrigin(place("Graz"))
        // Origin setting 1 selects the picked origin stored above instead of the current location.
        settings.setOrigin(1)
        return openPlace(place.id).also { screen -> waitUntil { text(screen, R.id.tvTitle).isNotEmpty() } }
    }

    /**
     * Clicks the menu item, hands the dialog it opened to edit, then confirms. The dialog must be
     * the latest one shown, so edit runs before the positive button is pressed.
     */
    fun confirm(screen: LocationActivity, menuItem: Int, edit: (AlertDialog) -> Unit = {}) {
        shadowOf(screen).clickMenuItem(menuItem)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        edit(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun showsPlaceAndAirDistance() {
        val screen = open()
        giveMap(screen)
        waitUntil { text(screen, R.id.tvDistance).isNotEmpty() }
        assertEquals("Wien", text(screen, R.id.tvTitle))
        assertEquals("Wien Hauptplatz", text(screen, R.id.tvSubtitle))
        assertEquals("144.73 km", text(screen, R.id.tvDistance))
    }

    @Test
    fun aStoredOriginLoadedAfterThePlaceStillShowsIt() {
        val place = store(place("Wien", 48.21, 16.37))[0]
        settings.setOrigin(1)
        // The spy keeps every other call on the real data layer but holds the origin request open.
        // It keeps the listener and answers nothing, so the place is always loaded first.
        val late = Mockito.spy(data)
        var originReady: LocationReadyListener? = null
        Mockito.doAnswer { originReady = it.arguments[0] as LocationReadyListener; null }.`when`(late).getOrigin(any())
        // Overwriting the private singleton field through reflection makes the screen use the spy
        // instead of the real instance.
        Data::class.java.getDeclaredField("ourInstance").apply { isAccessible = true }.set(null, late)
        val screen = openPlace(place.id)
        // Waits for the place itself before answering the origin request, so the origin is the
        // later of the two answers.
        waitUntil { screen.userLocation != null }
        // Only now is the origin delivered; the title and distance must still appear.
        originReady!!.onLocationReady(place("Graz"))
        waitUntil { text(screen, R.id.tvTitle).isNotEmpty() }
        assertEquals("Wien", text(screen, R.id.tvTitle))
        assertEquals("144.73 km", text(screen, R.id.tvDistance))
    }

    @Test
    fun renameStoresANewTitleAndIgnoresAnEmptyOne() {
        val screen = open()
        confirm(screen, R.id.action_edit) { it.findViewById<EditText>(R.id.et_title)!!.setText("Vienna") }
        waitUntil { text(screen, R.id.tvTitle) == "Vienna" }
        assertEquals("Vienna", stored()[0].title)
        // An empty title must leave the stored one alone.
        confirm(screen, R.id.action_edit) { it.findViewById<EditText>(R.id.et_title)!!.setText("") }
        // The bounded wait gives a wrong write time to land before the check that the title is
        // still Vienna.
        waitUntil(500) { stored()[0].title != "Vienna" }
        assertEquals("Vienna", stored()[0].title)
    }

    @Test
    fun deleteRemovesThePlaceAndItsDrivingRowsAndCloses() {
        val screen = open()
        val id = stored()[0].id
        // Adds two driving rows for the place, one per mode, so the delete has rows in that table
        // to remove along with the place.
        data.insertAll(null, listOf("driving", "walking").map { DrivingInformation().apply { locationId = id; mode = it } })
        drivingRows(2)
        confirm(screen, R.id.action_remove)
        waitUntil { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertEquals(emptyList<Any>(), stored())
        assertEquals(0, drivingRows(0).size)
    }

    @Test
    fun openInMapsSendsAGeoIntentOrShowsASnackbar() {
        val screen = open()
        // No app resolves the geo intent yet, so the screen shows the open-in-maps error in a
        // snackbar instead.
        shadowOf(screen).clickMenuItem(R.id.action_open_in_maps)
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(app.getString(R.string.error_open_in_maps),
                text(screen, com.google.android.material.R.id.snackbar_text))

        // The intent the screen is expected to send: a geo URI with the place's coordinates as
        // point and as query, labelled with its title, aimed at the maps package.
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.21,16.37?q=48.21,16.37(Wien)")).setPackage("com.google.android.apps.maps")
        shadowOf(app.packageManager).addResolveInfoForIntent(geo, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.apps.maps"; name = "Maps" }
        })
        shadowOf(screen).clickMenuItem(R.id.action_open_in_maps)
        // Once the package manager resolves that intent, the screen starts it, and its URI must
        // match exactly.
        assertEquals(geo.data, shadowOf(screen).nextStartedActivity.data)
    }

    @Test
    fun the24thTapOnTheDistanceUnlocksAndThe25thLocks() {
        val distance = open().findViewById<TextView>(R.id.tvDistance)
        // Twenty-three taps leave driving time locked. The 24th enables it, and the 25th disables
        // it again.
        repeat(23) { distance.performClick() }
        assertFalse(settings.isDrivingTimeEnabled)
        distance.performClick()
        assertTrue(settings.isDrivingTimeEnabled)
        distance.performClick()
        assertFalse(settings.isDrivingTimeEnabled)
    }

    @Test
    fun theMapShowsBothMarkersAndTheToggleSwitchesZoom() {
        val screen = open()
        val map = giveMap(screen)
        // Two markers are expected, for the place and for the origin.
        verify(map, times(2)).addMarker(any(MarkerOptions::class.java))
        val toggle = screen.findViewById<ImageButton>(R.id.ibMapToggler)
        toggle.performClick()
        assertEquals(R.drawable.ic_zoom_in_map, shadowOf(toggle.drawable).createdFromResId)
        toggle.performClick()
        assertEquals(R.drawable.ic_zoom_out_map, shadowOf(toggle.drawable).createdFromResId)
        // Three camera moves in all are expected by the time the toggle has been pressed twice.
        verify(map, times(3)).moveCamera(any())
    }

    @Test
    fun aNegativeIdClosesTheScreen() {
        // An id of -1 makes the screen finish during setup.
        assertTrue(openPlace(-1).isFinishing)
    }
}

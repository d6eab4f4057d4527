/*
 * Exercises the place picker. A map tap is turned into a title and an address through the address
 * service and its geocoder, and a search result sets the place while an error or a cancel does
 * not. The save button stores a new place, or in origin mode replaces the origin. The map given to
 * the screen is used to capture its click listener, and search feeds results back to the request
 * the screen started.
 */
package at.trycatch.distance

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.view.View
import at.trycatch.distance.activity.PickLocationActivity
import at.trycatch.distance.service.FetchAddressService
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class PickLocationActivityTest : AppTest() {
    private val dom = Place("Stephansdom", "Stephansplatz 3, 1010 Wien", LatLng(48.2085, 16.3731))

    /**
     * Starts the picker from a last fix at 47.07, 15.44, in origin mode when asked, and returns
     * the screen with the map handed to it.
     */
    fun open(origin: Boolean = false): Pair<PickLocationActivity, GoogleMap> {
        val intent = Intent(app, PickLocationActivity::class.java)
                .putExtra("at.trycatch.distance.LOCATION_DATA_EXTRA", fix(47.07, 15.44))
                .putExtra("at.trycatch.distance.ORIGIN_CHANGE_EXTRA", origin)
        val screen = Robolectric.buildActivity(PickLocationActivity::class.java, intent).setup().get()
        return screen to giveMap(screen)
    }

    /** Taps the map and has the FetchAddressService it starts answer with the geocoder's [answer]. */
    fun tap(screen: PickLocationActivity, map: GoogleMap, answer: List<Address>) {
        // The screen registers its click listener on the map; capturing it lets the test tap at a
        // chosen point.
        val listener = ArgumentCaptor.forClass(GoogleMap.OnMapClickListener::class.java)
        verify(map).setOnMapClickListener(listener.capture())
        listener.value.onMapClick(LatLng(48.21, 16.37))
        var intent: Intent? = null
        // Drains the started-service queue and keeps the last intent, which is the address lookup
        // that the tap started.
        while (true) intent = shadowOf(app).nextStartedService ?: break
        // The service is created but never started, so only the explicit onHandleIntent call below
        // runs the lookup, with the geocoder answer set before it.
        val service = Robolectric.buildService(FetchAddressService::class.java, intent).create().get()
        shadowOf(service.geocoder).setFromLocation(answer)
        // On this thread: Robolectric's ResultReceiver answers on the sender's thread, not its handler's.
        FetchAddressService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, intent)
    }

    /**
     * Opens the search from the menu and answers the request it started with the given result code
     * and data.
     */
    fun search(screen: PickLocationActivity, resultCode: Int, data: Intent?) {
        shadowOf(screen).clickMenuItem(R.id.action_find)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, resultCode, data)
    }

    @Test
    fun aTapIsGeocodedIntoTitleAndAddress() {
        val (screen, map) = open()
        val address = Address(Locale.GERMANY).apply { featureName = "Rathaus"; setAddressLine(0, "Friedrich-Schmidt-Platz 1") }
        tap(screen, map, listOf(address))
        assertEquals(LatLng(48.21, 16.37), field<Marker>(screen, "mMarker").position)
        assertEquals("Rathaus", text(screen, R.id.tv_title))
        assertEquals("Friedrich-Schmidt-Platz 1", text(screen, R.id.tv_address))

        // An empty geocoder answer falls back to the default title and hides the address line.
        tap(screen, map, emptyList())
        assertEquals(app.getString(R.string.picker_default_title), text(screen, R.id.tv_title))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tv_address).visibility)
    }

    @Test
    fun searchSetsThePlaceAnErrorShowsASnackbarACancelChangesNothing() {
        val (screen, _) = open()
        search(screen, Activity.RESULT_OK, Intent().putExtra("place", dom))
        // A cancel after a success must leave the picked place as it was.
        search(screen, Activity.RESULT_CANCELED, null)
        assertEquals(dom.latLng, field<Marker>(screen, "mMarker").position)
        assertEquals("Stephansdom", text(screen, R.id.tv_title))
        assertEquals("Stephansplatz 3, 1010 Wien", text(screen, R.id.tv_address))

        // An error result carries a Status extra; the screen answers it with the pick-location
        // snackbar.
        search(screen, AutocompleteActivity.RESULT_ERROR, Intent().putExtra("status", Status(13, "failed")))
        waitUntil { screen.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(app.getString(R.string.error_pick_location), text(screen, com.google.android.material.R.id.snackbar_text))
    }

    @Test
    fun theButtonSavesThePlace() {
        val (screen, _) = open()
        search(screen, Activity.RESULT_OK, Intent().putExtra("place", dom))
        screen.findViewById<View>(R.id.fab).performClick()
        // The screen finishes as soon as the button is pressed. The wait that follows covers a
        // save that may complete only after that.
        assertTrue(screen.isFinishing)
        waitUntil { stored().isNotEmpty() }
        val place = stored().single()
        // Exactly one place is stored, with the searched title, address and coordinates.
        assertEquals(listOf("Stephansdom", "Stephansplatz 3, 1010 Wien", 48.2085, 16.3731),
                listOf(place.title, place.address, place.latitude, place.longitude))
    }

    @Test
    fun inOriginModeTheButtonReplacesTheOrigin() {
        // A stored origin exists first, so the check below shows it being replaced rather than
        // added to.
        storeOrigin(place("Graz"))
        val (screen, _) = open(origin = true)
        search(screen, Activity.RESULT_OK, Intent().putExtra("place", dom))
        screen.findViewById<View>(R.id.fab).performClick()
        waitUntil { screen.isFinishing }
        // Origin mode finishes with result code 200, the code the launcher screen expects back
        // from the picker.
        assertEquals(200, shadowOf(screen).resultCode)
        assertEquals(listOf("Stephansdom"), stored(origin = true).map { it.title })
        // No regular place is stored in origin mode.
        assertEquals(emptyList<Any>(), stored())
    }
}

package at.trycatch.distance

import android.content.Intent
import android.widget.TextView
import at.trycatch.distance.activity.LocationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LocationActivityTest : AppTest() {
    /** Stores a place and an origin 144.7 km apart and opens the place screen. */
    fun open(): LocationActivity {
        val place = store(place("Wien", 48.21, 16.37))[0]
        var done = false
        data.setOrigin(place("Graz")) { done = true }
        waitUntil { done }
        settings.setOrigin(1)
        val intent = Intent(app, LocationActivity::class.java).putExtra("at.trycatch.distance.LOCATION_ID_EXTRA", place.id)
        return Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
    }

    fun text(screen: LocationActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun showsPlaceAndAirDistance() {
        val screen = open()
        giveMap(screen)
        waitUntil { text(screen, R.id.tvDistance).isNotEmpty() }
        assertEquals("Wien", text(screen, R.id.tvTitle))
        assertEquals("Wien Hauptplatz", text(screen, R.id.tvSubtitle))
        assertEquals("144.73 km", text(screen, R.id.tvDistance))
    }
}

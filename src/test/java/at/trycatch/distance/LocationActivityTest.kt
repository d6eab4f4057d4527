package at.trycatch.distance

import at.trycatch.distance.activity.LocationActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationActivityTest : AppTest() {
    /** Stores a place and an origin 144.7 km apart and opens the place screen. */
    fun open(): LocationActivity {
        val place = store(place("Wien", 48.21, 16.37))[0]
        var done = false
        data.setOrigin(place("Graz")) { done = true }
        waitUntil { done }
        settings.setOrigin(1)
        return openPlace(place.id)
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
}

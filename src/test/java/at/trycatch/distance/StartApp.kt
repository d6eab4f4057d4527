package at.trycatch.distance

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Not a test: starts the app as Android would, through the manifest's launcher activity, with two
 * places and a last known location, and prints what its first screen shows.
 * Run it with the README's start command.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        settings.setDistanceMatrixUrl(server)
        settings.setLastKnownLocation(fix(47.07, 15.44))
        store(place("Wien", 48.21, 16.37), place("Salzburg", 47.80, 13.04))

        val launcher = app.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)[0]
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name) as Class<Activity>).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvLocations)
        waitUntil { list.childCount > 0 }
        rows(list).forEach { println(it.joinToString(" | ")) }
    }
}

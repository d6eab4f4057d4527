/*
 * Base for Robolectric tests of the app. Before each test it clears the Data and Settings
 * singletons by reflection, so both are rebuilt for the current application, and after each test
 * it closes static mocks. Helpers store and read places through Data or the DAO and pump the main
 * looper until callbacks arrive. They also run FetchDrivingTimeIntentService against a
 * distance-matrix server started once and shared, and hand screens a mocked GoogleMap whose
 * markers remember their positions.
 */
package at.trycatch.distance

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.trycatch.distance.activity.LocationActivity
import at.trycatch.distance.db.AppDatabase
import at.trycatch.distance.db.Data
import at.trycatch.distance.db.Settings
import at.trycatch.distance.model.DrivingInformation
import at.trycatch.distance.model.UserLocation
import at.trycatch.distance.service.FetchDrivingTimeIntentService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import distancematrix.DistanceMatrixServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared setup: fresh Data and Settings singletons, waiting on Data's threads, a stand-in map. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Getters rather than stored values, so each call after the reset reaches the current
     * singleton.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val data: Data get() = Data.getInstance(app)
    val settings: Settings get() = Settings.getInstance(app)

    companion object {
        // Started on first use and kept for the whole test run. drive uses the string it returns
        // as the distance-matrix URL.
        val server: String by lazy { DistanceMatrixServer.start() }
    }

    /**
     * Static mocks opened by giveMap. They must be closed after each test, since a second
     * mockStatic of the same class on the same thread fails while one is still open.
     */
    private val factories = mutableListOf<MockedStatic<*>>()

    @Before
    fun resetSingletons() {
        // Nulls the named private static fields so getInstance builds fresh objects. A renamed
        // field makes getDeclaredField throw.
        for ((type, field) in listOf(Data::class.java to "ourInstance", Settings::class.java to "mSettings")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun closeMocks() {
        factories.forEach { it.close() }
    }

    /** Runs the main looper until [check] holds, for up to [millis]; the asserts that follow tell. */
    fun waitUntil(millis: Long = 10_000, check: () -> Boolean) {
        // By default this loops for up to 10 seconds: idle the looper, check, then sleep 10 ms so
        // background threads can advance. On timeout it returns quietly.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    fun setField(owner: Any, name: String, value: Any) =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /**
     * A Location at the given coordinates with the provider name "test".
     */
    fun fix(lat: Double, lng: Double) = Location("test").apply { latitude = lat; longitude = lng }

    /** The texts that each shown row of the list shows. */
    fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        listOf(R.id.tv_title, R.id.tv_address, R.id.tv_distance, R.id.tv_driving)
                .mapNotNull { list.getChildAt(i).findViewById<TextView>(it)?.takeIf { v -> v.isShown }?.text?.toString() }
    }

    /** The stored places, or origins, read off the main thread where Room refuses it. */
    fun stored(origin: Boolean = false): List<UserLocation> {
        var result: List<UserLocation>? = null
        // Room's main-thread check is avoided by querying on a new thread; join waits for it and
        // makes the result visible.
        Thread { result = field<AppDatabase>(data, "db").locationDao().getAll(origin) }.apply { start() }.join()
        return result!!
    }

    fun store(vararg locations: UserLocation): List<UserLocation> {
        var done = false
        // The callback flips done, and waitUntil pumps the looper until it has. The places are
        // then read back newest first.
        data.insertAll({ done = true }, *locations)
        waitUntil { done }
        return stored()
    }

    fun storeOrigin(location: UserLocation) {
        var done = false
        // Stores the origin through Data and waits for its callback in the same way.
        data.setOrigin(location) { done = true }
        waitUntil { done }
    }

    fun place(title: String = "Graz", lat: Double = 47.07, lng: Double = 15.44) =
            UserLocation(lat, lng, title, "$title Hauptplatz")

    /**
     * setup drives the screen through create, start and resume, with the place id as its only
     * extra.
     */
    fun openPlace(id: Int): LocationActivity = Robolectric.buildActivity(LocationActivity::class.java,
            Intent(app, LocationActivity::class.java).putExtra("at.trycatch.distance.LOCATION_ID_EXTRA", id)).setup().get()

    fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

    /** Runs FetchDrivingTimeIntentService on the request that [ask] starts, as Android would, until it stops. */
    fun drive(ask: (Context) -> Unit) {
        // the stand-in server, unless a test has pointed the service elsewhere
        settings.setDistanceMatrixUrl(settings.distanceMatrixUrl.takeIf { it.startsWith("http://") } ?: server)
        // Robolectric records the started service instead of running it, so nextStartedService
        // yields the intent that ask sent.
        ask(app)
        // startCommand(0, 1) delivers the intent with start id 1, and the wait then lasts until
        // the service has stopped itself.
        val service = Robolectric.buildService(FetchDrivingTimeIntentService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    /** Driving rows once [count] are stored. */
    fun drivingRows(count: Int): List<DrivingInformation> {
        // observeForever keeps the LiveData active without a lifecycle owner, so its query runs;
        // the observer is never removed.
        val live = data.drivingInfoLive.apply { observeForever {} }
        // Waits for exactly count rows, so a test expecting fewer or more rows sees whatever the
        // last value was.
        waitUntil { live.value?.size == count }
        return live.value!!
    }

    /** Hands [screen] a GoogleMap as Google Play services would. */
    fun giveMap(screen: OnMapReadyCallback): GoogleMap {
        // Opened only on the first call in a test, since reopening while the first mocks are open
        // would fail.
        if (factories.isEmpty()) {
            factories += Mockito.mockStatic(BitmapDescriptorFactory::class.java)
            factories += Mockito.mockStatic(CameraUpdateFactory::class.java)
        }
        val map = Mockito.mock(GoogleMap::class.java)
        // Each marker keeps the position it is given.
        Mockito.`when`(map.addMarker(Mockito.any())).thenAnswer { call ->
            var position = (call.arguments[0] as MarkerOptions).position
            // Each marker mock holds its own position. Added at 47.07, 15.44 and then moved with
            // setPosition to 48.2, 16.37, its position returns the latter.
            Mockito.mock(Marker::class.java).also { marker ->
                Mockito.doAnswer { position = it.arguments[0] as LatLng; null }.`when`(marker).setPosition(Mockito.any())
                Mockito.`when`(marker.position).thenAnswer { position }
            }
        }
        // Calls onMapReady directly with the mock, and the same map is returned for later checks.
        screen.onMapReady(map)
        return map
    }
}

/*
 * Shows every stored place with its air distance from the chosen origin, plus the driving figures
 * for the current transport mode. Resuming, picking an origin, a new device fix and each change in
 * drivingInfoLive all lead to loadLocations. That method resolves the origin from Settings, may
 * force new driving times, and then asks Data for all places. onLocationsReady joins the shared
 * origin and drivingInformation fields into each place and replaces the list adapter on the UI
 * thread. LocationUpdateProvider follows the activity's lifecycle and reports fixes or a missing
 * permission, and a granted permission restarts its updates.
 */
package at.trycatch.distance.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import at.trycatch.distance.R
import at.trycatch.distance.adapter.LocationAdapter
import at.trycatch.distance.callback.LocationReadyListener
import at.trycatch.distance.callback.LocationsReadyListener
import at.trycatch.distance.callback.UserLocationListener
import at.trycatch.distance.component.LocationUpdateProvider
import at.trycatch.distance.db.Data
import at.trycatch.distance.db.Settings
import at.trycatch.distance.model.DrivingInformation
import at.trycatch.distance.model.UserLocation
import at.trycatch.distance.service.FetchDrivingTimeIntentService
import at.trycatch.distance.util.LocationUtil

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The launcher screen: the origin on top, then every stored place with its distance from it.
 */
class MainActivity : AppCompatActivity(), UserLocationListener, LocationsReadyListener,
        Observer<List<DrivingInformation>>, LocationUpdateProvider.LocationListener,
        LocationUpdateProvider.LocationPermissionMissingCallback {

    /**
     * Set in onCreate; every later `!!` on it relies on onCreate having run first.
     */
    private var mSettings: Settings? = null

    /**
     * Created in onCreate and registered as a lifecycle observer; it is restarted by hand once the
     * location permission is granted.
     */
    private var locationUpdateProvider: LocationUpdateProvider? = null

    /**
     * Null while a stored origin is chosen but not loaded, or missing.
     */
    private var origin: UserLocation? = null

    /**
     * Latest rows from drivingInfoLive. While no value has arrived it is null, and
     * onLocationsReady then leaves every driving field unset.
     */
    private var drivingInformation: List<DrivingInformation>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        mSettings = Settings.getInstance(this)

        // Adds a place by opening the picker centred on the last known location.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val intent = Intent(this, PickLocationActivity::class.java)
            intent.putExtra("at.trycatch.distance.LOCATION_DATA_EXTRA", getLastKnownLocation())
            startActivity(intent)
        }

        // The activity implements both LocationUpdateProvider callbacks, so fixes arrive in
        // onNewLocation and a missing permission in onLocationPermissionMissing.
        locationUpdateProvider = LocationUpdateProvider(this, this, this)
        lifecycle.addObserver(locationUpdateProvider!!)

        // Reloads the list whenever driving times are stored.
        Data.getInstance(this).drivingInfoLive.observe(this, this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so places or an origin saved in other screens show up; false,
        // because nothing here changes the origin.
        loadLocations(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilds a Location from the coordinates Settings stores, with the provider name "settings";
     * it only seeds the picker.
     */
    private fun getLastKnownLocation(): Location {
        val location = Location("settings")
        location.latitude = mSettings!!.lastKnownLatitude.toDouble()
        location.longitude = mSettings!!.lastKnownLongitude.toDouble()
        return location
    }

    /**
     * Origin 0 is the last known location, 1 the stored origin. A changed origin forces new
     * driving times.
     */
    private fun loadLocations(originChanged: Boolean) {
        // getOrigin runs even in mode 0, where its result is ignored. Its callback then starts
        // getAllLocations, so the origin field is set before onLocationsReady reads it.
        Data.getInstance(this).getOrigin(object : LocationReadyListener {
            override fun onLocationReady(location: UserLocation?) {
                // Mode 0 builds an origin from the last known coordinates with no title or
                // address. Any other mode takes the loaded location, which may be null.
                origin = if (mSettings!!.origin == 0) {
                    UserLocation(mSettings!!.lastKnownLatitude.toDouble(), mSettings!!.lastKnownLongitude.toDouble(), null, null)
                } else {
                    location
                }

                // New times are forced only when the caller flags a change and there is an origin
                // to fetch from; the list still reloads either way.
                if (originChanged && origin != null) {
                    FetchDrivingTimeIntentService.updateDrivingTimesByForce(this@MainActivity,
                            LatLng(origin!!.latitude, origin!!.longitude))
                }
                // MainActivity is the LocationsReadyListener, so the places arrive in
                // onLocationsReady.
                Data.getInstance(this@MainActivity).getAllLocations(this@MainActivity)
            }
        })
    }

    override fun onLocationsReady(locations: List<UserLocation>) {
        // Copied to a local so the null check holds for the whole loop even if the field is
        // reassigned meanwhile.
        val origin = origin
        val mode = mSettings!!.transportMode
        for (location in locations) {
            // With no origin the place keeps distance -1 from UserLocation.
            if (origin != null) {
                location.distance = LocationUtil.getDistance(location.latitude, location.longitude,
                        origin.latitude, origin.longitude).toDouble()
            }
            // Needs the same place id and the current mode. For example, with mode "driving" and
            // rows for place 5 in "driving" and "walking", only the driving row is used. With no
            // match the driving fields keep their defaults of 0 and null.
            drivingInformation?.find { it.locationId == location.id && it.mode == mode }?.let {
                location.drivingDistance = it.distance
                location.drivingTime = it.duration
                location.drivingMode = it.mode
            }
        }

        // Views may only be touched on the UI thread; a new adapter replaces the whole list each
        // time.
        runOnUiThread {
            findViewById<RecyclerView>(R.id.rvLocations).adapter = LocationAdapter(this, this, origin, locations)
        }
    }

    /**
     * Keeps the new driving rows and reloads, so they are joined into the places.
     */
    override fun onChanged(data: List<DrivingInformation>?) {
        drivingInformation = data
        loadLocations(false)
    }

    override fun onLocationClicked(userLocation: UserLocation) {
        val intent = Intent(this, LocationActivity::class.java)
        // Only the id is passed on.
        intent.putExtra("at.trycatch.distance.LOCATION_ID_EXTRA", userLocation.id)
        startActivity(intent)
    }

    /**
     * Item 0 switches to the device location and forces new times right away. Item 1 opens the
     * picker in origin mode and waits for its result in onActivityResult.
     */
    override fun onOriginClicked() {
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.distance_origin_location), getString(R.string.distance_origin_place))) { _, which ->
                    if (which == 0) {
                        mSettings!!.setOrigin(0)
                        loadLocations(true)
                    } else {
                        val intent = Intent(this, PickLocationActivity::class.java)
                        intent.putExtra("at.trycatch.distance.ORIGIN_CHANGE_EXTRA", true)
                        intent.putExtra("at.trycatch.distance.LOCATION_DATA_EXTRA", getLastKnownLocation())
                        startActivityForResult(intent, PICK_ORIGIN_REQUEST_CODE)
                    }
                }
                .show()
    }

    /**
     * Any other result code, such as a cancel, leaves the origin setting untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PickLocationActivity answers 200 once it has stored the new origin.
        if (requestCode == PICK_ORIGIN_REQUEST_CODE && resultCode == 200) {
            mSettings!!.setOrigin(1)
            loadLocations(true)
        }
    }

    /**
     * With a stored origin (mode 1), fixes change no distance and are ignored here. In mode 0 the
     * list reloads and driving times are requested, without force, for the new coordinates.
     */
    override fun onNewLocation(location: Location) {
        // LocationUpdateProvider has stored the fix as last known location already.
        if (mSettings!!.origin == 0) {
            loadLocations(false)
            FetchDrivingTimeIntentService.updateDrivingTimes(this, LatLng(location.latitude, location.longitude))
        }
    }

    /**
     * The answer comes back in onRequestPermissionsResult under code 2.
     */
    override fun onLocationPermissionMissing() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grant array, as when the request is cancelled, counts as not granted through
        // firstOrNull.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE
                && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            locationUpdateProvider!!.startLocationUpdates()
        }
    }

    /**
     * Keep these two codes distinct, because they tell the picker's result apart from the
     * permission answer.
     */
    companion object {
        private val PICK_ORIGIN_REQUEST_CODE = 1
        private val LOCATION_PERMISSION_REQUEST_CODE = 2
    }
}

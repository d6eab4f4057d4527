/*
 * Shows one saved place on a map next to an origin point, with the straight-line distance and,
 * when enabled, a travel distance and time for the chosen transport mode. onCreate reads the place
 * id from the intent, loads the place and the origin asynchronously, requests the map, and
 * registers lifecycle components for location updates, reward ads and purchases. Each arrival
 * (place, origin, map, new device fix) stores its piece in a field and calls updateLocation or
 * updateDistances, which return early until the pieces they need are present, so the order of
 * arrival does not matter. Driving data comes through a LiveData observer keyed by the place id,
 * and fresh times are requested from FetchDrivingTimeIntentService.
 */
package at.trycatch.distance.activity

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer

import at.trycatch.distance.R
import at.trycatch.distance.callback.DataChangedListener
import at.trycatch.distance.callback.LocationReadyListener
import at.trycatch.distance.component.LocationUpdateProvider
import at.trycatch.distance.component.PurchaseComponent
import at.trycatch.distance.component.RewardAdComponent
import at.trycatch.distance.db.Data
import at.trycatch.distance.db.Settings
import at.trycatch.distance.model.DrivingInformation
import at.trycatch.distance.model.UserLocation
import at.trycatch.distance.service.FetchDrivingTimeIntentService
import at.trycatch.distance.util.DistanceFormatter
import at.trycatch.distance.util.LocationUtil

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The activity is its own listener for the place load, the map, driving data, device fixes,
 * rewards and premium changes, so every callback lands on the fields below.
 */
class LocationActivity : AppCompatActivity(), LocationReadyListener,
        OnMapReadyCallback, Observer<List<DrivingInformation>>,
        LocationUpdateProvider.LocationListener, RewardAdComponent.RewardAdCallback,
        PurchaseComponent.PremiumStatusChangedListener {

    /**
     * The entry onChanged picked for the current transport mode; null when none matches.
     */
    var drivingInformation: DrivingInformation? = null

    /**
     * Set once in onMapReady; until then marker and camera steps are skipped.
     */
    var map: GoogleMap? = null

    private var distanceFormatter: DistanceFormatter? = null

    private var mSettings: Settings? = null

    /**
     * Created by updateLocation on the first call where map, place and origin are all known, then
     * reused.
     */
    private var locationMarker: Marker? = null

    private var originMarker: Marker? = null

    var userLocation: UserLocation? = null

    private var origin: UserLocation? = null

    /**
     * Copied from Settings in onCreate; 0 tracks the device position, 1 uses the stored origin.
     */
    private var originType: Int = 0

    /**
     * -1 means no id; onCreate finishes the activity for any negative value.
     */
    var mUserLocationId: Int = -1

    /**
     * Taps on the distance text, counted to toggle the temporary driving-time flag.
     */
    var clickCount: Int = 0

    private var mRewardAd: RewardAdComponent? = null

    private var purchaseComponent: PurchaseComponent? = null

    private val ZOOM_MODE_ALL = 1

    private val ZOOM_MODE_FOCUS = 0

    /**
     * Starts focused on the place; the toggle button flips it and updateLocation reads it on each
     * refresh.
     */
    private var zoomMode: Int = ZOOM_MODE_FOCUS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        mUserLocationId = intent.getIntExtra("at.trycatch.distance.LOCATION_ID_EXTRA", -1)
        // Without a valid id nothing can be loaded, so the activity closes before touching views
        // or settings.
        if (mUserLocationId < 0) {
            finish()
            return
        }

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mSettings = Settings.getInstance(this)

        // Fetch the location ASAP from the DB.
        fetchUserLocation()

        // Distances and travel time formatter.
        distanceFormatter = DistanceFormatter(this)

        // Location provider: 0 uses the current location as origin, 1 a stored one.
        originType = Settings.getInstance(this).origin
        if (originType == 0) {
            // Seeds device-origin mode with the last saved fix so a distance can show before the
            // first live update; onUserLocationChanged later overwrites these coordinates in
            // place.
            val lat = mSettings!!.getLastKnownLatitude()
            val long = mSettings!!.getLastKnownLongitude()
            origin = UserLocation(lat.toDouble(), long.toDouble(), null, null)
        }

        // In both modes this callback shows the place, refreshes the air distance and requests
        // driving times. Only a stored origin (type 1) is copied from the loaded location.
        Data.getInstance(this).getOrigin(object : LocationReadyListener {
            override fun onLocationReady(location: UserLocation?) {
                if (originType == 1) {
                    if (origin == null) {
                        origin = UserLocation()
                    }
                    // Copying into the existing object keeps the same instance that
                    // onUserLocationChanged and the markers read.
                    origin!!.copyFrom(location)
                }

                // updateLocation does nothing until the place has loaded too; whichever of place
                // or origin arrives last draws the screen.
                runOnUiThread { updateLocation(); updateDistances() }
                // Called outside runOnUiThread, so it runs on the listener's thread; it returns
                // early while origin is null.
                triggerDrivingTimeUpdate()
            }
        })

        // Map
        val mapFragment =
                supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady receives the map later and calls updateLocation to place the markers.
        mapFragment.getMapAsync(this)

        // Location Updates
        lifecycle.addObserver(LocationUpdateProvider(this, this, null))

        mRewardAd = RewardAdComponent(this, this)
        lifecycle.addObserver(mRewardAd!!)

        purchaseComponent = PurchaseComponent(this, this)
        lifecycle.addObserver(purchaseComponent!!)

        findViewById<ImageButton>(R.id.ibMapToggler).setOnClickListener {
            // The icon shows the action the next tap performs: zoom out while focused, zoom in
            // while both points are shown.
            if (zoomMode == ZOOM_MODE_FOCUS) {
                zoomToOriginAndPlace()
                zoomMode = ZOOM_MODE_ALL
                findViewById<ImageButton>(R.id.ibMapToggler).setImageResource(R.drawable.ic_zoom_in_map)
            } else {
                zoomToPlace()
                zoomMode = ZOOM_MODE_FOCUS
                findViewById<ImageButton>(R.id.ibMapToggler).setImageResource(R.drawable.ic_zoom_out_map)
            }
        }

        findViewById<TextView>(R.id.tvDistance).setOnClickListener {
            clickCount++

            if (clickCount == 24) {
                mSettings!!.setDrivingTimeTemporarilyEnabled(true)
            }

            if (clickCount >= 25) {
                mSettings!!.setDrivingTimeTemporarilyEnabled(false)
                clickCount = 0
            }
        }

        findViewById<Button>(R.id.btnUpgrade).setOnClickListener {
            mRewardAd!!.showDialog()

            FirebaseAnalytics.getInstance(this).logEvent("upgrade_info_shown", null)
        }
        // Initial state only; updateDrivingDistances sets it again whenever driving data or
        // premium state changes.
        findViewById<Button>(R.id.btnUpgrade).visibility =
                if (mSettings!!.isDrivingTimeEnabled) View.GONE else View.VISIBLE


        // Make sure we have the latest driving information.
        Data.getInstance(this).getDrivingInfoLive(mUserLocationId).observe(this, this)

        // A delayed request follows the one from the origin callback; if origin is still null at
        // that point it is skipped.
        scheduleDrivingTimeUpdate()
    }

    /**
     * Results come back through onLocationReady, which is also how a renamed title reappears.
     */
    private fun fetchUserLocation() {
        // Load from DB
        Data.getInstance(this).getLocation(mUserLocationId, this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_location, menu)
        return true
    }

    private fun triggerDrivingTimeUpdate() {
        // The service needs a start point; with no origin yet the request is dropped rather than
        // queued.
        if (origin == null) {
            return
        }

        FetchDrivingTimeIntentService.updateDrivingTimes(this, LatLng(origin!!.latitude, origin!!.longitude))
    }

    private fun scheduleDrivingTimeUpdate() {
        // Handler() binds to the calling thread's looper; isFinishing stops a request that fires
        // after the user has left.
        Handler().postDelayed({
            if (isFinishing) {
                return@postDelayed
            }

            triggerDrivingTimeUpdate()
        }, 1000)
    }

    private fun updateLocation() {
        // Both points are required even for the text, since the distance shown with it needs the
        // origin.
        if (userLocation == null || origin == null) {
            return
        }

        findViewById<TextView>(R.id.tvTitle).text = userLocation!!.title
        findViewById<TextView>(R.id.tvSubtitle).text = userLocation!!.address

        if (map == null) {
            return
        }

        if (locationMarker == null) {
            val latLng = LatLng(userLocation!!.latitude, userLocation!!.longitude)
            locationMarker = map!!.addMarker(
                    MarkerOptions()
                            .position(latLng)
                            .title(userLocation!!.title)
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
            )
        } else {
            // An existing place marker only gets its title refreshed, as after a rename.
            locationMarker!!.title = userLocation!!.title
        }

        if (originMarker == null) {
            originMarker = map!!.addMarker(
                    MarkerOptions()
                            .position(LatLng(origin!!.latitude, origin!!.longitude))
                            .title(getString(R.string.location_map_origin))
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))
            )
        } else {
            // The origin can move in device-origin mode, so its marker is repositioned each time.
            originMarker!!.position = LatLng(origin!!.latitude, origin!!.longitude)
        }

        // Every location refresh recentres as the zoom mode says: on the place at street-level
        // zoom (15), or on both points.
        if (zoomMode == ZOOM_MODE_ALL) {
            zoomToOriginAndPlace()
        } else {
            zoomToPlace()
        }
        updateDistances()
    }

    private fun zoomToPlace() {
        if (map == null) {
            return
        }

        if (userLocation != null) {
            val latLng = LatLng(userLocation!!.latitude, userLocation!!.longitude)
            // Centres on the place only; the origin may end up off-screen.
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))
        }
    }

    private fun zoomToOriginAndPlace() {
        if (map == null || userLocation == null || origin == null) {
            return
        }

        val bounds = LatLngBounds.builder()
            .include(LatLng(userLocation!!.latitude, userLocation!!.longitude))
            .include(LatLng(origin!!.latitude, origin!!.longitude))
            .build()

        // 100 is the pixel padding kept between the two points and the map edges.
        map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
    }

    private fun updateDistances() {
        if (userLocation != null && origin != null) {
            // The same air distance drives both the text and the background colour picked by
            // DistanceFormatter.
            val airDistance = LocationUtil.getDistance(
                    userLocation!!.latitude, userLocation!!.longitude,
                    origin!!.latitude, origin!!.longitude)
            val useKm = Settings.getInstance(this).useKilometers()

            findViewById<TextView>(R.id.tvDistance).text = distanceFormatter!!.getDistanceString(airDistance, useKm)
            findViewById<TextView>(R.id.tvDistance).setBackgroundResource(distanceFormatter!!.getDistanceColor(airDistance))
        }
    }

    private fun updateDrivingDistances() {
        // When driving time is off, the upgrade button replaces the driving row and no driving
        // data is shown even if some exists.
        if (!mSettings!!.isDrivingTimeEnabled) {
            findViewById<TextView>(R.id.tvDriving).visibility = View.GONE
            findViewById<Button>(R.id.btnUpgrade).visibility = View.VISIBLE
            return
        } else {
            findViewById<Button>(R.id.btnUpgrade).visibility = View.GONE
        }


        // With the feature on but no matching entry, the row keeps its previous visibility and
        // text.
        if (drivingInformation == null) {
            return
        }

        findViewById<TextView>(R.id.tvDriving).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tvDriving).setCompoundDrawablesWithIntrinsicBounds(
                getDrawable(getIconForTransportMode(drivingInformation!!.mode)),
                null, null, null)

        val dist = drivingInformation!!.distance
        val duration = drivingInformation!!.duration

        val useKm = Settings.getInstance(this).useKilometers()

        // A failed lookup still shows the mode icon but replaces distance and duration with N/A.
        if (!drivingInformation!!.hasFailed()) {
            findViewById<TextView>(R.id.tvDriving).text = getString(
                    R.string.distance_duration,
                    distanceFormatter!!.getShortDistanceString(dist.toFloat(), useKm),
                    distanceFormatter!!.getDurationString(duration))
        } else {
            findViewById<TextView>(R.id.tvDriving).text = "N/A"
        }
    }

    @DrawableRes
    private fun getIconForTransportMode(mode: String): Int {
        // Any mode other than walking or bicycling, including unknown strings, gets the car icon.
        return when(mode) {
            "walking" -> R.drawable.ic_inline_walking_grey
            "bicycling" -> R.drawable.ic_inline_bike_grey

            else -> R.drawable.ic_inline_car_grey
        }
    }

    private fun onUserLocationChanged(location: Location) {
        Log.d("LocationActivity", "New location: $location")
        Log.d("LocationActivity", "Location Age: ${System.currentTimeMillis() - location.time} ms.")

        // Only device-origin mode moves the origin; with a stored origin new fixes are logged and
        // leave the distances unchanged.
        if (originType == 0) {
            origin!!.latitude = location.latitude
            origin!!.longitude = location.longitude

            updateDistances()

            // Each fix schedules its own delayed request, so a burst of fixes produces a matching
            // burst of service calls one second later.
            scheduleDrivingTimeUpdate()
        }

        // The marker exists only once map, place and origin were all ready.
        if (originMarker != null) {
            originMarker!!.position = LatLng(origin!!.latitude, origin!!.longitude)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }

        if (item?.itemId == R.id.action_edit) {
            showEditDialog()
        } else if (item?.itemId == R.id.action_remove) {
            showDeleteDialog()
            return true
        } else if (item?.itemId == R.id.action_open_in_maps) {
            openInMaps()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onLocationReady(location: UserLocation?) {
        // May be null if the load finds nothing; updateLocation then returns without drawing.
        userLocation = location

        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread { updateLocation() }
    }

    override fun onMapReady(map: GoogleMap?) {
        this.map = map

        updateLocation()
    }

    private fun showEditDialog() {
        if (userLocation == null) {
            return
        }

        FirebaseAnalytics.getInstance(this).logEvent("edit_title", null)

        val view = layoutInflater.inflate(R.layout.dialog_edit_title, null)
        val edtTitle = view.findViewById<EditText>(R.id.et_title)

        edtTitle.setText(userLocation!!.title)
        // Places the cursor after the existing title so typing appends.
        edtTitle.setSelection(edtTitle.text.length)

        AlertDialog.Builder(this)
                .setTitle(R.string.edit_location_title)
                .setView(view)
                .setPositiveButton(R.string.all_dialog_ok) { _, _ -> updateLocationTitle(edtTitle.text.toString()) }
                .setNegativeButton(R.string.all_dialog_cancel) { _, _ -> }
                .show()
    }

    private fun updateLocationTitle(title: String) {
        if (userLocation == null) {
            return
        }

        // An unchanged or empty title skips the database write.
        if (title == userLocation!!.title || title.isEmpty()) {
            return
        }

        userLocation!!.title = title
        // The field changes before the write; the reload in the callback then redraws title and
        // marker from the stored row.
        Data.getInstance(applicationContext).insert(userLocation, object : DataChangedListener {
            override fun onDataChanged() {
                fetchUserLocation()
            }
        })
    }

    private fun openInMaps() {
        if (userLocation == null) {
            return
        }

        FirebaseAnalytics.getInstance(this).logEvent("open_in_maps", null)

        // The geo URI format takes the coordinates twice, then the encoded title as the label.
        var uri = getString(R.string.geo_uri,
                userLocation!!.latitude.toString(), userLocation!!.longitude.toString(),
                userLocation!!.latitude.toString(), userLocation!!.longitude.toString(),
                Uri.encode(userLocation!!.title))
        var gmmIntentUri = Uri.parse(uri)
        var mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Restricting the intent to one package means devices without that app fall through to the
        // Snackbar.
        mapIntent.setPackage("com.google.android.apps.maps")
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.cl_root), R.string.error_open_in_maps,
                    Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onChanged(data: List<DrivingInformation>?) {
        // Reset first so a list with no entry for the current mode clears the old selection; if
        // several entries match, the last one wins.
        drivingInformation = null
        if (data != null) {
            val transportMode = mSettings!!.transportMode
            for (information in data) {
                if (information.mode == transportMode) {
                    drivingInformation = information
                }
            }
        }

        updateDrivingDistances()
    }

    private fun showDeleteDialog() {
        if (userLocation == null) {
            return
        }

        AlertDialog.Builder(this)
                .setTitle(R.string.delete_location_title)
                .setMessage(getString(R.string.delete_location_message, userLocation!!.title))
                .setPositiveButton(R.string.all_dialog_ok) { _, _ ->
                    FirebaseAnalytics.getInstance(this).logEvent("delete", null)

                    // The activity finishes only after the delete callback fires, not when the
                    // dialog closes.
                    Data.getInstance(applicationContext).delete(userLocation, object : DataChangedListener {
                        override fun onDataChanged() {
                            finish()
                        }
                    })
                }
                .setNegativeButton(R.string.all_dialog_cancel) { _, _ -> }
                .show()
    }

    override fun onRewardCompleted() {
        // Grants driving times for now, then redraws and asks for fresh times at once.
        mSettings?.setDrivingTimeTemporarilyEnabled(true)

        updateDrivingDistances()
        triggerDrivingTimeUpdate()

        FirebaseAnalytics.getInstance(this).logEvent("upgraded", null)
    }

    override fun onNewLocation(location: Location) {
        onUserLocationChanged(location)
    }

    override fun onPremiumStatusChanged(isPremium: Boolean) {
        // Logs only on a change from not premium to premium, checked before the stored flag is
        // overwritten.
        if (!mSettings!!.isPremium && isPremium) {
            FirebaseAnalytics.getInstance(this).logEvent("upgraded_purchase", null)
        }

        mSettings?.isPremium = isPremium
        updateDrivingDistances()

        triggerDrivingTimeUpdate()
    }

    override fun onPurchaseRequested() {
        // Premium state reaches this activity only through onPremiumStatusChanged, which stores
        // it, redraws and requests fresh times.
        purchaseComponent?.startPurchase()
    }
}

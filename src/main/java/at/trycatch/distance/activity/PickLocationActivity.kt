/*
 * Lets the user choose a point on a map, by tapping, by dragging the marker or by a Places
 * autocomplete search, and saves it either as a new place or as the origin. onCreate reads the
 * start position and the mode from the intent and requests the map. onMapReady places the marker
 * and hands off to handleManualLocation or handlePlace. A hand-set position is turned into an
 * address by FetchAddressService, whose reply comes back through AddressResultReceiver. Both paths
 * fill the shared `location` object and call updateAddress to refresh the labels, and the floating
 * button stores that same object through Data.
 */
package at.trycatch.distance.activity

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import at.trycatch.distance.R
import at.trycatch.distance.callback.DataChangedListener
import at.trycatch.distance.db.Data
import at.trycatch.distance.model.UserLocation
import at.trycatch.distance.service.FetchAddressService

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

class PickLocationActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Set from the intent in onCreate; decides whether the floating button replaces the origin or
     * inserts a new place.
     */
    private var changeOrigin: Boolean = false

    /**
     * Stays null until onMapReady, so the marker and camera work below must check it or run after
     * that callback.
     */
    private var mMap: GoogleMap? = null

    private var mMarker: Marker? = null

    private var initialLocation: Location? = null

    /**
     * Keeps a search result that arrives before the map is ready, so onMapReady can apply it
     * instead of the default position.
     */
    private var selectedPlace: Place? = null

    private var mResultReceiver: AddressResultReceiver? = null

    /**
     * The one object the title, address and coordinates are written into by every path, and the
     * object that is finally saved.
     */
    private var location: UserLocation = UserLocation()

    /**
     * Gets the reverse-geocoding reply sent by FetchAddressService; it runs on the Handler made in
     * onCreate, so it may update views.
     */
    inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val data = resultData.getString("at.trycatch.distance.RESULT_DATA_KEY")
            // Result code 0 with a non-null address counts as success; any other outcome falls
            // back to the default title with no address.
            if (resultCode == 0 && data != null) {
                val title = resultData.getString("at.trycatch.distance.RESULT_TITLE_KEY")
                location.title = title ?: getString(R.string.picker_default_title)
                location.address = data

                updateAddress()

            } else {
                location.title = getString(R.string.picker_default_title)
                location.address = null
                updateAddress()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_location)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        Places.initialize(this, getString(R.string.key_google_distance))

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {

            // In origin mode the screen closes only once Data reports the change, and it returns
            // result code 200; otherwise it inserts and closes at once without setting a result.
            if (changeOrigin) {
                FirebaseAnalytics.getInstance(this).logEvent("origin_changed", Bundle().apply {
                    putInt("origin_type", 1)
                })

                location.isOrigin = true

                Data.getInstance(applicationContext).setOrigin(location, object : DataChangedListener {
                    override fun onDataChanged() {
                        setResult(200)
                        finish()
                    }
                })
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("place_added", null)
                Data.getInstance(applicationContext).insert(location)
                finish()
            }
        }

        // The starting location is optional; without it, onMapReady uses the fixed fallback
        // coordinates.
        if (intent != null && intent.getParcelableExtra<Parcelable>("at.trycatch.distance.LOCATION_DATA_EXTRA") != null) {
            initialLocation = intent.getParcelableExtra("at.trycatch.distance.LOCATION_DATA_EXTRA")
        }

        changeOrigin = intent != null && intent.getBooleanExtra("at.trycatch.distance.ORIGIN_CHANGE_EXTRA", false)
        // Created before the map is requested, because handleManualLocation, called from
        // onMapReady, passes this receiver to the service.
        mResultReceiver = AddressResultReceiver(Handler())

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_picker, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_find -> {
                startPlaceSearch()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // This local shadows the `location` field for the rest of the method; only marker and
        // camera code use it.
        var location: LatLng? = null

        if (initialLocation != null) {
            location = LatLng(initialLocation!!.latitude, initialLocation!!.longitude)
        } else {
            location = LatLng(47.0, 16.0)
        }

        Log.d("PickLocationActivity", "Initial Location: $initialLocation")

        mMap?.let {

            val options = MarkerOptions()
                    .position(location)
                    .title(getString(R.string.all_location))
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))

            mMarker = it.addMarker(options)
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM_LEVEL.toFloat()))

            // A place picked before the map was ready takes priority; otherwise the marker's start
            // position is reverse-geocoded.
            when(selectedPlace) {
                null -> {

                    handleManualLocation()
                }
                else -> handlePlace(selectedPlace)
            }

            it.setOnMapClickListener {
                FirebaseAnalytics.getInstance(this).logEvent("marker_set", null)
                // Moves the existing marker rather than adding another, so only one marker exists.
                mMarker!!.position = it
                handleManualLocation()
            }

            it.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker) {}

                override fun onMarkerDragStart(marker: Marker) {
                }

                override fun onMarkerDragEnd(marker: Marker) {
                    FirebaseAnalytics.getInstance(this@PickLocationActivity).logEvent("marker_dragged", null)
                    handleManualLocation()
                }
            })
        }
    }

    /**
     * Callback for results from a Places Autocomplete Activity.
     * @param requestCode The request code passed when calling startActivityForResult to start an Activity.
     * @param resultCode The result code specified by the second Activity.
     * @param data The Intent that carries the result data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceling the search gives neither RESULT_OK nor RESULT_ERROR, so it leaves the current
        // selection unchanged.
        when(requestCode) {
            PLACE_AUTOCOMPLETE_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The name, address and coordinates read here are among the fields requested
                    // in startPlaceSearch.
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    Log.i("PickLocationActivity", "Place: " + place.name!!)
                    Log.i("PickLocationActivity", "Address: " + place.address!!)

                    FirebaseAnalytics.getInstance(this).logEvent("place_picked", null)
                    handlePlace(place)

                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {

                    val status = Autocomplete.getStatusFromIntent(data!!)

                    Log.e("PickLocationActivity", status.statusMessage!!)

                    Snackbar.make(findViewById(R.id.container), R.string.error_pick_location, Snackbar.LENGTH_LONG).show()

                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startPlaceSearch() {

        FirebaseAnalytics.getInstance(this).logEvent("started_search", null)

        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields = mutableListOf<Place.Field>()
        fields.add(Place.Field.ID)
        fields.add(Place.Field.NAME)
        fields.add(Place.Field.LAT_LNG)
        fields.add(Place.Field.ADDRESS)

        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(this)
        // The result comes back in onActivityResult under this request code.
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
    }

    private fun handleManualLocation() {

        // Does nothing before onMapReady has created the marker.
        mMarker?.let {
            // Clears any earlier search result from the shared object, so a stale name or address
            // never goes with new coordinates.
            location.title = getString(R.string.picker_default_title)
            location.address = null
            location.latitude = it.position.latitude
            location.longitude = it.position.longitude

            // Without a Geocoder it returns before updateAddress, so the labels keep their earlier
            // text while the coordinates are already updated.
            if (!Geocoder.isPresent()) {
                Log.e("PickLocationActivity", "Geocoder unavailable.")
                return
            }

            mMarker?.let { startLocationService(it.position) }
            // Shows the default title at once with the address hidden; the receiver replaces these
            // when the service replies.
            updateAddress()
        }


    }

    private fun handlePlace(place: Place?) {

        // Stored even if the marker does not exist yet; onMapReady later calls this method again
        // with the stored place.
        selectedPlace = place

        mMarker?.let {

            // A null place only clears the stored selection and leaves the marker and `location`
            // as they were.
            if (place != null) {
                it.position = place.latLng!!
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(place.latLng, ZOOM_LEVEL.toFloat()))

                this.location.title = place.name
                this.location.address = place.address
                this.location.latitude = place.latLng!!.latitude
                this.location.longitude = place.latLng!!.longitude

                updateAddress()
            }


        }
    }

    private fun updateAddress() {
        findViewById<TextView>(R.id.tv_title).text = location.title
        // An empty or null address hides the address view rather than showing a blank line.
        if(location.address != null && location.address.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_address).text = location.address
            findViewById<TextView>(R.id.tv_address).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_address).visibility = View.GONE
        }
    }

    private fun startLocationService(location: LatLng) {
        // Wraps the map coordinates in a Location, since that is the type the service gets under
        // the location extra.
        val pickedLocation = Location("user-picked")
        pickedLocation.latitude = location.latitude
        pickedLocation.longitude = location.longitude

        val intent = Intent(this, FetchAddressService::class.java)
        // The service replies through this receiver, which was built with the Handler created in
        // onCreate.
        intent.putExtra("at.trycatch.distance.RECEIVER", mResultReceiver)
        intent.putExtra("at.trycatch.distance.LOCATION_DATA_EXTRA", pickedLocation)
        startService(intent)

    }

    companion object {
        // Constants

        /**
         * Request code for the Places Autocomplete Activity.
         */
        private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 1

        /**
         * Used for both the first camera position and the jump to a searched place, so both show
         * the same zoom.
         */
        private val ZOOM_LEVEL = 15
    }
}

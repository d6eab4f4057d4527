package at.trycatch.distance.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcelable
import android.util.Log

import at.trycatch.distance.R
import at.trycatch.distance.db.Data
import at.trycatch.distance.db.DrivingStatus
import at.trycatch.distance.db.Settings
import at.trycatch.distance.model.DrivingInformation

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class FetchDrivingTimeIntentService : IntentService("FetchDrivingTimeIntentService") {
    var drivingStatus: DrivingStatus? = null

    override fun onCreate() {
        super.onCreate()
        drivingStatus = DrivingStatus(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        // Intents without an origin are ignored, so every later read of EXTRA_ORIGIN can assume it
        // is present.
        if (intent == null || !intent.hasExtra(EXTRA_ORIGIN)) {
            return
        }
        val settings = Settings.getInstance(this)
        val mode = settings.transportMode
        Log.d("DrivingTimeService", "Fetching driving times: $mode")
        // Premium users get driving times even when the setting is off.
        if (settings.isDrivingTimeEnabled || settings.isPremium) {
            // A forced request skips the displacement check and always fetches.
            if (intent.getBooleanExtra(EXTRA_FORCE, false)) {
                fetchDrivingTimes(intent.getParcelableExtra<LatLng>(EXTRA_ORIGIN)!!, mode)
                return
            }
            val loc = getLocation(intent.getParcelableExtra<Parcelable>(EXTRA_ORIGIN) as LatLng)
            val distance = loc.distanceTo(drivingStatus!!.getLastDrivingOffset(mode))
            // Refetch only after moving more than 500 meters from the origin stored with the last
            // parsed response for this mode.
            if (distance > 500) {
                fetchDrivingTimes(intent.getParcelableExtra<LatLng>(EXTRA_ORIGIN)!!, mode)
            } else {
                Log.d("DrivingTimeService", "Not fetching driving time. Displacement: $distance meters.")
            }
        }
    }

    private fun fetchDrivingTimes(originLatLng: LatLng, mode: String) {
        var call: JSONObject
        val fu = RequestFuture.newFuture<String>()
        val locations = Data.getInstance(this).allLocationsAsync
        if (locations.isEmpty()) {
            return
        }

        var urlS = StringBuilder()

        // The list of "value" fields read below is in meters and seconds whatever the units
        // parameter says; units only changes the text fields.
        urlS.append(Settings.getInstance(this).distanceMatrixUrl + "?units=imperial&origins=")
        urlS.append(originLatLng.latitude)
        urlS.append(",")
        urlS.append(originLatLng.longitude)
        urlS.append("&destinations=")
        for (location in locations) {
            urlS.append(location.latitude)
            urlS.append(",")
            urlS.append(location.longitude)
            urlS.append("|")
        }
        // Drops the trailing "|" after the last destination; the list is non-empty because of the
        // early return.
        urlS.deleteCharAt(urlS.lastIndexOf("|"))
        val apiKey = getString(R.string.key_google_distance)
        urlS.append("&key=")
        urlS.append(apiKey)
        urlS.append("&mode=")
        urlS.append(mode)

        // The API key is masked in the logged URL
        Log.d("DrivingTimeService", urlS.toString().replace("&key=$apiKey", "&key=***"))

        val queue = com.android.volley.toolbox.Volley.newRequestQueue(applicationContext)
        val request = StringRequest(Request.Method.GET, urlS.toString(), fu, fu)

        queue.add(request)
        try {
            // Blocks this worker thread for up to 30 seconds. A timeout, network error or
            // unparsable body all end here as NETWORK_ERROR, and the stored offset stays
            // unchanged.
            call = JSONObject(fu.get(30, TimeUnit.SECONDS))
        } catch (e: Exception) {
            Log.e("DrivingTimeService", "Failed to fetch driving times.")
            drivingStatus!!.setLastDrivingStatus("NETWORK_ERROR")
            Crashlytics.logException(e)
            return
        } finally {
            // Each call makes its own queue, so its worker threads are stopped once it is done.
            queue.stop()
        }

        // Stored before the status check, so an error response also suppresses refetching until
        // the origin moves more than 500 m.
        drivingStatus!!.setLastDrivingOffset(getLocation(originLatLng), mode)

        // Handle request errors
        if (call.getString("status") != "OK") {
            drivingStatus!!.setLastDrivingStatus(call.getString("status"))
            Log.e("DrivingTimeService", "Driving time finished with an error: " + call.getString("status"))
            return
        } else {
            drivingStatus!!.setLastDrivingStatus("OK")
        }

        // Get elements
        val rows = call.getJSONArray("rows")
        // One origin was sent, so there is exactly one row.
        val elements = rows.getJSONObject(0).getJSONArray("elements")

        val directions = ArrayList<DrivingInformation>()

        // Iterate elements
        for (i in 0 until elements.length()) {
            val direction = elements.getJSONObject(i)
            // Elements come back in destination order, and destinations were appended in list
            // order, so index i maps to locations[i].
            val destination = locations[i]
            val err = direction.getString("status")

            val direct = DrivingInformation()
            direct.locationId = destination.id
            direct.status = err
            direct.mode = mode

            if (err == "OK") {
                val distance = direction.getJSONObject("distance")
                val duration = direction.getJSONObject("duration")
                direct.distance = distance.getInt("value")
                direct.duration = duration.getInt("value")

                Log.d("DrivingTimeService", destination.title + " is " + direct.distance + " meters and " + direct.duration + " seconds(?) away.")
            } else {
                Log.d("DrivingTimeService", "Error when fetching distance to " + destination.title + ": " + err)
            }

            directions.add(direct)
        }

        // Failed elements are stored too, carrying their status.
        Data.getInstance(this)
                .insertAll(null, directions)
    }

    private fun getLocation(latLng: LatLng): Location {
        val loc = Location("none")
        loc.latitude = latLng.latitude
        loc.longitude = latLng.longitude

        return loc
    }

    companion object {
        private val EXTRA_ORIGIN = "origin"
        private val EXTRA_FORCE = "force"

        fun updateDrivingTimes(context: Context, origin: LatLng) {
            val intent = Intent(context, FetchDrivingTimeIntentService::class.java)
            intent.putExtra(EXTRA_ORIGIN, origin)
            context.startService(intent)
        }

        fun updateDrivingTimesByForce(context: Context, origin: LatLng) {
            val intent = Intent(context, FetchDrivingTimeIntentService::class.java)
            intent.putExtra(EXTRA_ORIGIN, origin)
            intent.putExtra(EXTRA_FORCE, true)
            context.startService(intent)
        }
    }
}

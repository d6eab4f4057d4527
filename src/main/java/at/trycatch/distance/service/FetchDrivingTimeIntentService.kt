/*
 * Fetches travel distance and duration from a distance-matrix web service, from one origin to each
 * location returned by Data, on the IntentService worker thread. Callers start it through the
 * companion helpers. onHandleIntent checks the settings and, unless forced, skips the request when
 * the origin is within 500 m of the last fetched origin for the current mode. fetchDrivingTimes
 * builds a GET URL and blocks up to 30 seconds on a Volley future. It then records the response
 * status and new origin in DrivingStatus and stores one DrivingInformation per destination through
 * Data.
 */
package at.trycatch.distance.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Location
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
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the non-null assertions below
     * depend on that order.
     */
    var drivingStatus: DrivingStatus? = null

    override fun onCreate() {
        super.onCreate()
        drivingStatus = DrivingStatus(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        // Intents without an origin extra are dropped without any status being written.
        if (intent == null || !intent.hasExtra(EXTRA_ORIGIN)) {
            return
        }
        val settings = Settings.getInstance(this)
        val mode = settings.transportMode
        Log.d("DrivingTimeService", "Fetching driving times: $mode")
        // Either setting enables fetching. With both off, nothing is requested or recorded.
        if (settings.isDrivingTimeEnabled || settings.isPremium) {
            if (intent.getBooleanExtra(EXTRA_FORCE, false)) {
                fetchDrivingTimes(intent.getParcelableExtra<LatLng>(EXTRA_ORIGIN)!!, mode)
                return
            }
            val loc = getLocation(intent.getParcelableExtra<LatLng>(EXTRA_ORIGIN)!!)
            // distanceTo gives meters. If the last fetch for this mode was 300 m away, nothing is
            // fetched and only the log line runs. At 800 m a new fetch starts.
            val distance = loc.distanceTo(drivingStatus!!.getLastDrivingOffset(mode))
            if (distance > 500) {
                fetchDrivingTimes(intent.getParcelableExtra<LatLng>(EXTRA_ORIGIN)!!, mode)
            } else {
                Log.d("DrivingTimeService", "Not fetching driving time. Displacement: $distance meters.")
            }
        }
    }

    private fun fetchDrivingTimes(originLatLng: LatLng, mode: String) {
        val response: JSONObject
        val future = RequestFuture.newFuture<String>()
        val locations = Data.getInstance(this).allLocationsAsync
        // With no destinations, no request is sent and DrivingStatus stays unchanged.
        if (locations.isEmpty()) {
            return
        }

        val url = StringBuilder()

        url.append(Settings.getInstance(this).distanceMatrixUrl + "?units=imperial&origins=")
        url.append(originLatLng.latitude)
        url.append(",")
        url.append(originLatLng.longitude)
        url.append("&destinations=")
        // Destinations are appended in list order, because the response elements are later matched
        // to locations by index.
        for (location in locations) {
            url.append(location.latitude)
            url.append(",")
            url.append(location.longitude)
            url.append("|")
        }
        // Every coordinate pair ends with "|", so removing the last one leaves a pipe-separated
        // list such as "a,b|c,d".
        url.deleteCharAt(url.lastIndexOf("|"))
        val apiKey = getString(R.string.key_google_distance)
        url.append("&key=")
        url.append(apiKey)
        url.append("&mode=")
        url.append(mode)

        // The API key is masked in the logged URL
        Log.d("DrivingTimeService", url.toString().replace("&key=$apiKey", "&key=***"))

        val queue = com.android.volley.toolbox.Volley.newRequestQueue(applicationContext)
        val request = StringRequest(Request.Method.GET, url.toString(), future, future)

        queue.add(request)
        try {
            // The get call blocks this worker thread. A timeout, a failed request or a body that
            // is not JSON all reach the catch block, which records NETWORK_ERROR.
            response = JSONObject(future.get(30, TimeUnit.SECONDS))
        } catch (e: Exception) {
            Log.e("DrivingTimeService", "Failed to fetch driving times.")
            drivingStatus!!.setLastDrivingStatus("NETWORK_ERROR")
            Crashlytics.logException(e)
            return
        } finally {
            // Each call makes its own queue, so its worker threads are stopped once it is done.
            queue.stop()
        }

        // The offset is saved as soon as JSON arrives, before the status check. A non-OK reply
        // therefore still suppresses refetching within 500 m for this mode.
        drivingStatus!!.setLastDrivingOffset(getLocation(originLatLng), mode)

        // Handle request errors
        if (response.getString("status") != "OK") {
            drivingStatus!!.setLastDrivingStatus(response.getString("status"))
            Log.e("DrivingTimeService", "Driving time finished with an error: " + response.getString("status"))
            return
        } else {
            drivingStatus!!.setLastDrivingStatus("OK")
        }

        // Get elements
        val rows = response.getJSONArray("rows")
        // Only one origin is sent, so only the first row is read. Element i belongs to
        // locations[i].
        val elements = rows.getJSONObject(0).getJSONArray("elements")

        val directions = ArrayList<DrivingInformation>()

        // Iterate elements
        for (i in 0 until elements.length()) {
            val direction = elements.getJSONObject(i)
            val destination = locations[i]
            val status = direction.getString("status")

            val information = DrivingInformation()
            information.locationId = destination.id
            information.status = status
            information.mode = mode

            // Elements whose status is not OK get no distance or duration assigned, but they are
            // still stored with their status.
            if (status == "OK") {
                val distance = direction.getJSONObject("distance")
                val duration = direction.getJSONObject("duration")
                information.distance = distance.getInt("value")
                information.duration = duration.getInt("value")

                Log.d("DrivingTimeService", destination.title + " is " + information.distance + " meters and " + information.duration + " seconds(?) away.")
            } else {
                Log.d("DrivingTimeService", "Error when fetching distance to " + destination.title + ": " + status)
            }

            directions.add(information)
        }

        // All results for this origin are written in a single insertAll call.
        Data.getInstance(this)
                .insertAll(null, directions)
    }

    private fun getLocation(latLng: LatLng): Location {
        // Only latitude and longitude are set. That is all distanceTo needs, and the provider name
        // is just a label.
        val loc = Location("none")
        loc.latitude = latLng.latitude
        loc.longitude = latLng.longitude

        return loc
    }

    companion object {
        private val EXTRA_ORIGIN = "origin"
        private val EXTRA_FORCE = "force"

        /**
         * The request is subject to the settings check and the 500 m displacement check.
         */
        fun updateDrivingTimes(context: Context, origin: LatLng) {
            val intent = Intent(context, FetchDrivingTimeIntentService::class.java)
            intent.putExtra(EXTRA_ORIGIN, origin)
            context.startService(intent)
        }

        /**
         * Skips the displacement check, but the settings check in onHandleIntent still applies.
         */
        fun updateDrivingTimesByForce(context: Context, origin: LatLng) {
            val intent = Intent(context, FetchDrivingTimeIntentService::class.java)
            intent.putExtra(EXTRA_ORIGIN, origin)
            intent.putExtra(EXTRA_FORCE, true)
            context.startService(intent)
        }
    }
}

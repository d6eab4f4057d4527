/*
 * Handles one request at a time on the IntentService worker thread. A request without a receiver
 * or a location ends without any answer, and otherwise asks the geocoder for one result.
 */
package at.trycatch.distance.service

import android.app.IntentService
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import java.io.IOException

/**
 * Reverse-geocodes the location in LOCATION_DATA_EXTRA and answers the RECEIVER: code 0 with the
 * address and a title, 1 when nothing is found.
 */
class FetchAddressService : IntentService("FetchAddressService") {
    /**
     * Set in onCreate, which runs before any onHandleIntent.
     */
    var geocoder: Geocoder? = null

    override fun onCreate() {
        super.onCreate()
        geocoder = Geocoder(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        val receiver = intent?.getParcelableExtra<ResultReceiver>("at.trycatch.distance.RECEIVER") ?: return
        val location = intent.getParcelableExtra<Location>("at.trycatch.distance.LOCATION_DATA_EXTRA") ?: return

        val addresses = try {
            geocoder!!.getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: IOException) {
            // No network, or no geocoding service on this device.
            Log.e("FetchAddressService", "Geocoder failed.", e)
            null
        }

        // A thrown lookup and an empty list both end here with code 1 and an empty bundle.
        val address = addresses?.firstOrNull()
        if (address == null) {
            receiver.send(1, Bundle())
            return
        }

        receiver.send(0, Bundle().apply {
            putString("at.trycatch.distance.RESULT_DATA_KEY",
                    (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) })
            putString("at.trycatch.distance.RESULT_TITLE_KEY", address.featureName)
        })
    }
}

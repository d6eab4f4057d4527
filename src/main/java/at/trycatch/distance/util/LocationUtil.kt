package at.trycatch.distance.util

import android.location.Location

object LocationUtil {
    /**
     * Air distance in metres between two coordinates.
     */
    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0]
    }
}

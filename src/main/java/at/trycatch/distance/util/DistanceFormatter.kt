/*
 * Turns meter and second values into localized display strings and picks a background drawable by
 * distance. Distances are converted to kilometers or miles, formatted with the default-locale
 * number format, and inserted with a unit into string resources. Both formatters are built once in
 * init: one with two fixed decimals, one with whole numbers only.
 */
package at.trycatch.distance.util

import android.content.Context

import at.trycatch.distance.R

import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Formatting numbers with prettier or more compact look
 */
class DistanceFormatter(val context: Context) {
    /**
     * Always shows two fraction digits. For example, 1234 m in metric is 1.234 km, shown as
     * "1.23". The decimal separator depends on the locale.
     */
    private val numberFormat: NumberFormat
    private val integerFormat: NumberFormat

    init {
        numberFormat = DecimalFormat.getNumberInstance()
        numberFormat.maximumFractionDigits = 2
        numberFormat.minimumFractionDigits = 2
        integerFormat = DecimalFormat.getNumberInstance()
        integerFormat.maximumFractionDigits = 0
        integerFormat.minimumFractionDigits = 0
    }

    fun getDistanceString(distanceInMeters: Float, metric: Boolean): String {
        val converted = if (metric) {
            distanceInMeters / 1000f
        } else {
            getMiles(distanceInMeters)
        }
        val formatted = numberFormat.format(converted)
        val unit = context.getString(if (metric) R.string.all_unit_km else R.string.all_unit_mi)

        return context.getString(R.string.all_distance_current, formatted, unit)
    }

    /**
     * Determines if number should be displayed without comma, etc.
     */
    fun getShortDistanceString(distanceInMeters: Float, metric: Boolean): String {
        val converted = if (metric) {
            distanceInMeters / 1000f
        } else {
            getMiles(distanceInMeters)
        }
        // Values above 10 units drop the decimals. 12345 m shows as "12" km, while 9500 m shows as
        // "9.50".
        val formatted = if (converted > 10) {
            integerFormat.format(converted)
        } else {
            numberFormat.format(converted)
        }
        val unit = context.getString(if (metric) R.string.all_unit_km else R.string.all_unit_mi)

        return context.getString(R.string.all_distance_short, formatted, unit)
    }

    fun getDurationString(durationInSeconds: Int): String {
        // All three values are totals, not remainders. The branches subtract to get the remainder:
        // 90000 s gives days 1 and hours 25, shown as 1 day and 1 hour.
        val days = durationInSeconds / 86400
        val hours = durationInSeconds / 3600
        val minutes = durationInSeconds / 60

        if (days >= 1) {
            return context.getString(R.string.duration_days_hours, days, hours - days * 24)
        } else if (hours >= 1) {
            return context.getString(R.string.duration_hours_minutes, hours, minutes - hours * 60)
        } else if (durationInSeconds <= 60) {
            return context.getString(R.string.duration_less_than_a_minute)
        }

        return context.getString(R.string.duration_minutes, minutes)
    }

    private fun getMiles(meters: Float): Float {
        // The factor turns meters into miles, so 1609 m gives about 1.0 mi. The product is a
        // Double and is then narrowed to Float.
        return (meters * 0.00062137).toFloat()
    }

    /**
     * Returns the background drawable for the given distance.
     * @param distanceInMeters Distance in meters, to get the drawable for.
     * @return Drawable ID.
     */
    fun getDistanceColor(distanceInMeters: Float): Int {
        // The input is always meters, whatever the unit setting. Below 5 km is close, from 5 km up
        // to below 100 km is medium, and anything larger is far.
        return if (distanceInMeters < 5000) {
            // Close
            R.drawable.background_distance_close
        } else if (distanceInMeters < 100000) {
            // Medium
            R.drawable.background_distance_medium
        } else {
            // Far away
            R.drawable.background_distance_far
        }
    }
}

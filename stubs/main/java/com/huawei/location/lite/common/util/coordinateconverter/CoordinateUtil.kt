// Stand-in for the HMS location kit's CoordinateUtil: GCJ-02 to WGS-84 with the published GCJ-02 offset formula.
package com.huawei.location.lite.common.util.coordinateconverter

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LonLat(val longitude: Double, val latitude: Double)

object CoordinateUtil {
    /** [type] 1: the point is GCJ-02 and comes back as WGS-84. */
    const val GCJ02_TO_WGS84 = 1
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun convertCoord(latitude: Double, longitude: Double, type: Int): LonLat {
        if (type != GCJ02_TO_WGS84 || outOfChina(latitude, longitude)) return LonLat(longitude, latitude)
        // The offset is defined on WGS-84, so the inverse is found by iterating from the GCJ-02 point.
        var lat = latitude
        var lng = longitude
        repeat(3) {
            val (dLat, dLng) = offset(lat, lng)
            lat = latitude - dLat
            lng = longitude - dLng
        }
        return LonLat(lng, lat)
    }

    private fun outOfChina(lat: Double, lng: Double) = lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun offset(lat: Double, lng: Double): Pair<Double, Double> {
        val x = lng - 105.0
        val y = lat - 35.0
        val common = (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2 / 3
        var dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + common +
            (20 * sin(y * PI) + 40 * sin(y / 3 * PI)) * 2 / 3 + (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30)) * 2 / 3
        var dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + common +
            (20 * sin(x * PI) + 40 * sin(x / 3 * PI)) * 2 / 3 + (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2 / 3
        val radLat = lat / 180 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180 / (A / sqrtMagic * cos(radLat) * PI)
        return dLat to dLng
    }
}

// Stand-in for the HMS location kit's CoordinateUtil: GCJ-02 to WGS-84 with the published GCJ-02 offset formula.
package com.huawei.location.lite.common.util.coordinateconverter

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LonLat(val longitude: Double, val latitude: Double)

object CoordinateUtil {
    /** [type] 1: the point is GCJ-02 and comes back as WGS-84 (outside China the two agree). */
    fun convertCoord(latitude: Double, longitude: Double, type: Int): LonLat {
        if (type != 1 || longitude !in 72.004..137.8347 || latitude !in 0.8293..55.8271) return LonLat(longitude, latitude)
        // The offset is a function of the WGS-84 point, so it is inverted by iteration.
        var lat = latitude
        var lng = longitude
        repeat(3) {
            val (dLat, dLng) = offset(lat, lng)
            lat = latitude - dLat
            lng = longitude - dLng
        }
        return LonLat(lng, lat)
    }

    private fun offset(lat: Double, lng: Double): Pair<Double, Double> {
        val a = 6378245.0
        val ee = 0.00669342162296594323
        val x = lng - 105.0
        val y = lat - 35.0
        val common = (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2 / 3
        val dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + common +
            (20 * sin(y * PI) + 40 * sin(y / 3 * PI)) * 2 / 3 + (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30)) * 2 / 3
        val dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + common +
            (20 * sin(x * PI) + 40 * sin(x / 3 * PI)) * 2 / 3 + (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2 / 3
        val radLat = lat / 180 * PI
        val magic = 1 - ee * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        return dLat * 180 / (a * (1 - ee) / (magic * sqrtMagic) * PI) to dLng * 180 / (a / sqrtMagic * cos(radLat) * PI)
    }
}

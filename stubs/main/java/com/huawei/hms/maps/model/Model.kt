// Stand-in for the HMS map SDK's model classes: positions, bounds, marker and polyline options.
package com.huawei.hms.maps.model

import android.graphics.Color

/**
 * The bounds builder takes plain minimum and maximum coordinates, unlike the SDK's, which handles
 * spans across the 180th meridian.
 */
class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun build() = LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
    }
}

class BitmapDescriptor(val resId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resId: Int) = BitmapDescriptor(resId)
}

class MarkerOptions {
    var position: LatLng? = null
    var icon: BitmapDescriptor? = null
    fun position(p: LatLng) = apply { position = p }
    fun icon(d: BitmapDescriptor) = apply { icon = d }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = Color.BLACK
    var width = 10f
    fun addAll(p: Iterable<LatLng>) = apply { points += p }
    fun color(c: Int) = apply { color = c }
    fun width(w: Float) = apply { width = w }
}

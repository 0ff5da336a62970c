// Stand-in for the HMS map SDK: a MapView whose HuaweiMap keeps markers, polylines and camera bounds and draws them plainly.
package com.huawei.hms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.PolylineOptions

/**
 * The map draws a flat background with polylines and icon markers, fitting all points when no
 * camera is set, with no tiles, location dot or buttons; initialize, onCreate, onResume and
 * onPause do nothing.
 */
object MapsInitializer {
    fun initialize(context: Context) {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(huaweiMap: HuaweiMap)
}

class CameraUpdate(val bounds: LatLngBounds?, val padding: Int)

object CameraUpdateFactory {
    fun newLatLngBounds(bounds: LatLngBounds?, padding: Int) = CameraUpdate(bounds, padding)
}

class UiSettings {
    var isMyLocationButtonEnabled = true
    var isZoomControlsEnabled = true
}

class HuaweiMap internal constructor(private val view: MapView) {
    val markers = mutableListOf<MarkerOptions>()
    val polylines = mutableListOf<PolylineOptions>()
    var camera: CameraUpdate? = null
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    fun clear() = view.invalidate().also { markers.clear(); polylines.clear() }
    /**
     * Returns Unit rather than the Marker or Polyline the SDK hands back, and animateCamera jumps
     * to its bounds without animating.
     */
    fun addMarker(options: MarkerOptions) = view.invalidate().also { markers += options }
    fun addPolyline(options: PolylineOptions) = view.invalidate().also { polylines += options }
    fun animateCamera(update: CameraUpdate) = view.invalidate().also { camera = update }

    /** Hands a picture of the map back later, as the SDK does. */
    fun snapshot(callback: (Bitmap) -> Unit) = view.calls.post {
        callback(Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) })
    }
}

class MapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = HuaweiMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /** Pending map callbacks; a destroyed map makes none. */
    internal val calls = Handler(Looper.getMainLooper())

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() = calls.removeCallbacksAndMessages(null)
    fun onSaveInstanceState(outState: Bundle) {}
    fun getMapAsync(callback: OnMapReadyCallback) = calls.post { callback.onMapReady(map) }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(232, 236, 228))
        val all = map.polylines.flatMap { it.points } + map.markers.mapNotNull { it.position }
        if (all.isEmpty()) return
        val b = map.camera?.bounds ?: LatLngBounds.Builder().apply { all.forEach { include(it) } }.build()
        val pad = minOf(map.camera?.padding ?: 0, minOf(width, height) / 3)
        fun x(p: LatLng) = pad + (width - 2 * pad) * ((p.longitude - b.southwest.longitude) /
            maxOf(b.northeast.longitude - b.southwest.longitude, 1e-6)).toFloat()
        fun y(p: LatLng) = height - pad - (height - 2 * pad) * ((p.latitude - b.southwest.latitude) /
            maxOf(b.northeast.latitude - b.southwest.latitude, 1e-6)).toFloat()
        for (line in map.polylines) {
            paint.color = line.color
            paint.strokeWidth = line.width
            canvas.drawPath(Path().apply { line.points.forEachIndexed { i, p -> if (i == 0) moveTo(x(p), y(p)) else lineTo(x(p), y(p)) } }, paint)
        }
        for (m in map.markers) {
            val p = m.position ?: continue
            // A marker with no icon is skipped, where the SDK draws its default marker.
            val icon = ContextCompat.getDrawable(context, m.icon?.resId ?: continue) ?: continue
            icon.setBounds(x(p).toInt() - 24, y(p).toInt() - 24, x(p).toInt() + 24, y(p).toInt() + 24)
            icon.draw(canvas)
        }
    }
}

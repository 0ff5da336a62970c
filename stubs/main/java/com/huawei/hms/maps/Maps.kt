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
        private set
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    fun clear() {
        markers.clear()
        polylines.clear()
        view.invalidate()
    }

    fun addMarker(options: MarkerOptions) {
        markers += options
        view.invalidate()
    }

    fun addPolyline(options: PolylineOptions) {
        polylines += options
        view.invalidate()
    }

    fun animateCamera(update: CameraUpdate) {
        camera = update
        view.invalidate()
    }

    /** Hands back a picture of the map later on the main thread, as the SDK does. */
    fun snapshot(callback: (Bitmap) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            callback(bitmap)
        }
    }
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = HuaweiMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(232, 236, 228))
        val all = map.polylines.flatMap { it.points } + map.markers.mapNotNull { it.position }
        if (all.isEmpty()) return
        val bounds = map.camera?.bounds ?: LatLngBounds.Builder().apply { all.forEach { include(it) } }.build()
        val pad = (map.camera?.padding ?: 0).toFloat().coerceAtMost(minOf(width, height) / 3f)
        val latSpan = (bounds.northeast.latitude - bounds.southwest.latitude).takeIf { it > 0 } ?: 1e-6
        val lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude).takeIf { it > 0 } ?: 1e-6
        fun x(p: LatLng) = pad + ((p.longitude - bounds.southwest.longitude) / lngSpan * (width - 2 * pad)).toFloat()
        fun y(p: LatLng) = height - pad - ((p.latitude - bounds.southwest.latitude) / latSpan * (height - 2 * pad)).toFloat()
        paint.style = Paint.Style.STROKE
        for (line in map.polylines) {
            paint.color = line.color
            paint.strokeWidth = line.width
            val path = Path()
            line.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p), y(p)) else path.lineTo(x(p), y(p)) }
            canvas.drawPath(path, paint)
        }
        for (marker in map.markers) {
            val p = marker.position ?: continue
            val icon = marker.icon?.let { ContextCompat.getDrawable(context, it.resId) } ?: continue
            val half = 24
            icon.setBounds(x(p).toInt() - half, y(p).toInt() - half, x(p).toInt() + half, y(p).toInt() + half)
            icon.draw(canvas)
        }
    }
}

package trajectory

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.MapView
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.PolylineOptions
import com.huawei.location.lite.common.util.coordinateconverter.CoordinateUtil
import com.zalleno.app.R
import ride.RideDetailViewModel

/** The ride details' trajectory page: the route of ride "cyclingLogId" (the detail its parent requested) on the map. */
class TrajectoryTabFragment : BaseFragment() {
    private lateinit var mapView: MapView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mapView = MapView(requireContext()).apply { onCreate(savedInstanceState) }
        return mapView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cyclingLogId = requireArguments().getString("cyclingLogId")
        ViewModelProvider(requireParentFragment())[RideDetailViewModel::class.java].rideDetail.observe(viewLifecycleOwner) { detail ->
            if (detail.cyclingLogId != cyclingLogId || detail.gpsList.isEmpty()) return@observe
            // The track is recorded in GCJ-02; the map takes WGS-84.
            val route = detail.gpsList.map { p ->
                CoordinateUtil.convertCoord(p.latitude, p.longitude, 1).let { LatLng(it.latitude, it.longitude) }
            }
            mapView.getMapAsync { map ->
                map.clear()
                map.addPolyline(PolylineOptions().addAll(route).color(Color.BLUE).width(4f))
                map.addMarker(MarkerOptions().position(route.first()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bboos_start)))
                map.addMarker(MarkerOptions().position(route.last()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bboos_end)))
                val bounds = LatLngBounds.Builder().apply { route.forEach { include(it) } }.build()
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60))
            }
        }
    }
}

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
import com.huawei.hms.maps.model.BitmapDescriptorFactory.fromResource
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.PolylineOptions
import com.huawei.location.lite.common.util.coordinateconverter.CoordinateUtil
import com.zalleno.app.R
import ride.RideDetailViewModel

class TrajectoryTabFragment : BaseFragment() {
    /**
     * The MapView is the whole view and receives onCreate with the saved state as soon as it is
     * built.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        MapView(requireContext()).apply { onCreate(savedInstanceState) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The log id this tab was opened for; a detail that belongs to another ride is ignored.
        val id = requireArguments().getString("cyclingLogId")
        // Empty tracks are skipped, so route.first() and route.last() below have a point to use.
        ViewModelProvider(requireParentFragment())[RideDetailViewModel::class.java].rideDetail.observe(viewLifecycleOwner) { ride ->
            if (ride.cyclingLogId != id || ride.gpsList.isEmpty()) return@observe
            // Recorded in GCJ-02; the map takes WGS-84.
            val route = ride.gpsList.map { CoordinateUtil.convertCoord(it.latitude, it.longitude, 1).run { LatLng(latitude, longitude) } }
            (view as MapView).getMapAsync { map ->
                map.clear()
                // The map is cleared just before this, so a repeated detail redraws without
                // stacking lines or markers.
                map.addPolyline(PolylineOptions().addAll(route).color(Color.BLUE).width(4f))
                map.addMarker(MarkerOptions().position(route.first()).icon(fromResource(R.drawable.ic_bboos_start)))
                map.addMarker(MarkerOptions().position(route.last()).icon(fromResource(R.drawable.ic_bboos_end)))
                // The bounds include every point of the route, with 60 px of padding around them.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().apply { route.forEach { include(it) } }.build(), 60))
            }
        }
    }
}

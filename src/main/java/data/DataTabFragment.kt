/*
 * Shows the ride's figures as one padded text block, filled from the parent's RideDetailViewModel
 * each time the detail changes.
 */
package data

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.zalleno.app.R
import ride.RideDetailViewModel
import time.second2HMS

class DataTabFragment : BaseFragment() {
    /**
     * The TextView is the whole view; padding is in pixels.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(requireContext()).apply { setPadding(48, 48, 48, 48) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing figures show as 0 and a missing duration as 00:00:00. The arguments must stay in
        // the order of the placeholders in ride_detail_figures.
        ViewModelProvider(requireParentFragment())[RideDetailViewModel::class.java].rideDetail.observe(viewLifecycleOwner) {
            (view as TextView).text = getString(R.string.ride_detail_figures, it.vehicleDistance ?: "0",
                second2HMS(it.duration ?: 0L), it.uniformSpeed ?: "0", it.extremeSpeed ?: "0", it.dischargeNum ?: "0")
        }
    }
}

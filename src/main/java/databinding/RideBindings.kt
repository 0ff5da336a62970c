/*
 * Hand-written bindings for the ride list: one wraps a view that is already inflated and finds its
 * parts, the other inflates the summary layout and keeps only its root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalleno.app.R
import com.zalleno.app.module.tab.ui.ride.wedge.RideSummaryView

/** Hand-written bindings of the ride list and its summary header. */
class RideDataListBinding private constructor(val root: View) {
    val rideSummaryView: RideSummaryView = root.findViewById(R.id.ride_summary_view)
    val rideNumTimes: TextView = root.findViewById(R.id.ride_num_times)
    val rideItemListBgLl: View = root.findViewById(R.id.ride_item_list_bg_ll)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)

    companion object {
        // The caller owns inflation; this only looks views up in the given tree.
        fun bind(view: View) = RideDataListBinding(view)
    }
}

class ViewRideSummaryBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ViewRideSummaryBinding(inflater.inflate(R.layout.view_ride_summary, parent, false).also {
                // With a null parent, attachToParent is skipped rather than failing, unlike
                // BabyBinding.
                if (attachToParent) parent?.addView(it)
            })
    }
}

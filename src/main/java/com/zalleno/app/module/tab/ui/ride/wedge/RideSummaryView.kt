/*
 * A vertical card that shows a ride's summary figures and ranking, inflating its layout into
 * itself at construction. setData looks up the text views, routes clicks on the mileage-ranking
 * view to whichever listeners have been set, and fills the texts through setRideSummary.
 * setRideSummary writes nothing before setData has run once, because the view fields stay null
 * until then. Listeners may be set before or after setData, since the click handler reads them
 * only at click time.
 */
package com.zalleno.app.module.tab.ui.ride.wedge

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalleno.app.R
import time.second2HMS
import databinding.ViewRideSummaryBinding
import model.RideRankingData
import model.RideSummaryData

class RideSummaryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = ViewRideSummaryBinding.inflate(LayoutInflater.from(context), this, true)

    private var mileageRankingView: TextView? = null

    private var rankingView: TextView? = null

    private var durationView: TextView? = null

    private var dischargeView: TextView? = null

    private var vehicleDistanceView: TextView? = null

    private var uniformSpeedView: TextView? = null

    private var extremeSpeedView: TextView? = null

    private var mileageRankingClickListener: View.OnClickListener? = null

    private var mileageRankingListener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    fun setData(
        rideSummary: RideSummaryData?,
        rideRanking: RideRankingData?,
        currentTab: String
    ) {
        // The lookups are repeated on every setData call, and each !! throws if the layout lacks
        // that id.
        mileageRankingView = binding.root.findViewById<TextView>(R.id.tvMileageRanking)!!
        rankingView = binding.root.findViewById<TextView>(R.id.tvRanking)!!
        durationView = binding.root.findViewById<TextView>(R.id.tvDuration)!!
        dischargeView = binding.root.findViewById<TextView>(R.id.tvDischarge)!!
        vehicleDistanceView = binding.root.findViewById<TextView>(R.id.tvVehicleDistance)!!
        uniformSpeedView = binding.root.findViewById<TextView>(R.id.tvUniformSpeed)!!
        extremeSpeedView = binding.root.findViewById<TextView>(R.id.tvExtremeSpeed)!!


        // Clicks are forwarded to the listeners of both overloads; nothing happens if none
        // was set.
        mileageRankingView?.setOnClickListener {
            mileageRankingClickListener?.onClick(it)
            mileageRankingListener?.invoke()
        }
        setRideSummary(rideSummary, rideRanking, currentTab)
    }

    fun setOnMileageRankingClickedListener(mileageRankingClickedListener: View.OnClickListener) {
        mileageRankingClickListener = mileageRankingClickedListener
    }

    /**
     * Stored separately from the OnClickListener overload, so setting one keeps the other, and
     * both run on a click.
     */
    fun setOnMileageRankingClickedListener(listener: () -> Unit) {
        mileageRankingListener = listener
    }

    fun setRideSummary(
        rideSummary: RideSummaryData?,
        rideRanking: RideRankingData?,
        currentTab: String
    ) {
        // duration is converted to Long and formatted by second2HMS; a null summary or a null
        // field at any step shows "0", the same default as the fields below.
        durationView?.text =
            rideSummary?.duration?.toLong()?.let { second2HMS(it) } ?: "0"
        vehicleDistanceView?.text = rideSummary?.vehicleDistance ?: "0"
        uniformSpeedView?.text = rideSummary?.uniformSpeed ?: "0"
        extremeSpeedView?.text = rideSummary?.extremeSpeed ?: "0"
        dischargeView?.text = rideSummary?.dischargeNum ?: "0"

        // A missing ranking shows "1w+"; ranks "1" to "3" become "TOP1" to "TOP3"; any other
        // value, such as "57", is shown as is.
        val ranking = rideRanking?.ranking
        val rankingStatus = when {
            ranking == null -> "1w+"
            ranking == "1" -> "TOP1"
            ranking == "2" -> "TOP2"
            ranking == "3" -> "TOP3"
            else -> ranking
        }
        rankingView?.text = rankingStatus
    }

}

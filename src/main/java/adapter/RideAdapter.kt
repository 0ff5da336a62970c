/*
 * Feeds ride logs to a RecyclerView through ListAdapter. Each list handed to submitList goes
 * through Diff, which matches rows by cyclingLogId and rebinds only the rows whose data changed.
 * onBindViewHolder fills a row and wires its taps to the two callbacks the owner passes in.
 */
package adapter

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalleno.app.R
import model.RideLog
import time.second2HMS

/** The ride logs of the ride list: a row shows name, date, distance and duration; a tap opens it, its button shares. */
class RideAdapter(private val onRideClick: (String) -> Unit, private val onShareClick: () -> Unit) :
    ListAdapter<RideLog, RecyclerView.ViewHolder>(Diff) {

    /**
     * Rows have no holder class of their own, so each bind looks its views up again in itemView,
     * and item_ride_data must contain every id used below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ride_data, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(holder.itemView) {
        val ride = getItem(position)
        findViewById<TextView>(R.id.tvRideName).text = ride.name
        findViewById<TextView>(R.id.tvRideDate).text = DateFormat.format("yyyy-MM-dd HH:mm", ride.startTime)
        // A missing distance shows as 0 in the ride_distance_km text, and a missing duration as
        // 00:00:00.
        findViewById<TextView>(R.id.tvRideDistance).text = context.getString(R.string.ride_distance_km, ride.vehicleDistance ?: "0")
        findViewById<TextView>(R.id.tvRideDuration).text = second2HMS(ride.duration ?: 0)
        // The listener captures this bind's ride, so a recycled row opens the log it currently
        // shows.
        setOnClickListener { onRideClick(ride.cyclingLogId) }
        findViewById<TextView>(R.id.btnRideShare).setOnClickListener { onShareClick() }
    }

    private object Diff : DiffUtil.ItemCallback<RideLog>() {
        /**
         * The same id means the same row; data class equality then decides whether that row must
         * be rebound.
         */
        override fun areItemsTheSame(old: RideLog, new: RideLog) = old.cyclingLogId == new.cyclingLogId
        override fun areContentsTheSame(old: RideLog, new: RideLog) = old == new
    }
}

package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalleno.app.R
import model.RideLog
import time.second2HMS
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The ride logs of the ride list: name, date, distance and duration; a tap opens the ride, the share button shares. */
class RideAdapter(
    private val onRideClick: (String) -> Unit,
    private val onShareClick: () -> Unit
) : ListAdapter<RideLog, RideAdapter.Holder>(Diff) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvRideName)
        val date: TextView = view.findViewById(R.id.tvRideDate)
        val distance: TextView = view.findViewById(R.id.tvRideDistance)
        val duration: TextView = view.findViewById(R.id.tvRideDuration)
        val share: View = view.findViewById(R.id.btnRideShare)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_ride_data, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ride = getItem(position)
        val context = holder.itemView.context
        holder.name.text = ride.name
        holder.date.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ride.startTime))
        holder.distance.text = context.getString(R.string.ride_distance_km, ride.vehicleDistance ?: "0")
        holder.duration.text = second2HMS(ride.duration ?: 0)
        holder.itemView.setOnClickListener { onRideClick(ride.cyclingLogId) }
        holder.share.setOnClickListener { onShareClick() }
    }

    private object Diff : DiffUtil.ItemCallback<RideLog>() {
        override fun areItemsTheSame(old: RideLog, new: RideLog) = old.cyclingLogId == new.cyclingLogId
        override fun areContentsTheSame(old: RideLog, new: RideLog) = old == new
    }
}

/*
 * Shows ride records as history rows: pickup address, time relative to now, price or a
 * metered-ride label, and a status dot tinted green or red. The activity owns the list and swaps
 * it in through updateDataSet, then calls notifyDataSetChanged itself. Tapping a row turns that
 * ride into JSON with Gson and opens SelectedRequestActivity with it under the "ride" extra.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.util.ArrayList

import net.belbelio.letsgo.mishwar.driver.R

import org.jetbrains.anko.startActivity

class PreviousRequestsAdapter(val context: Context, var ridesList: ArrayList<RidesListResponse.RidesListDto>)
    : RecyclerView.Adapter<PreviousRequestsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.history_entry_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dto = ridesList[position]
        // A null price means the fare is not fixed, so the row shows the metered-ride string
        // instead of a number.
        holder.price.text = dto.price?.toString() ?: context.getString(R.string.metered_ride)
        // The ride time, read as epoch milliseconds, is shown relative to now at minute
        // resolution, so a ride 90 seconds old reads as one minute ago rather than in seconds.
        val timeText = DateUtils.getRelativeTimeSpanString(dto.time,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS)
        holder.date.text = timeText
        // Only accepted and completed get green; every other status falls to the else branch and
        // gets red.
        when (dto.status) {
            RidesListResponse.RequestStatus.accepted -> setStatusColor(holder, R.color.green_500)
            RidesListResponse.RequestStatus.completed -> setStatusColor(holder, R.color.green_500)
            else -> setStatusColor(holder, R.color.red_500)
        }
        // Newlines become spaces so a multi-line address reads as one line in the row.
        holder.pickup.text = dto.pickupAddress.replace("\n", " ")
        holder.linearLayout.setOnClickListener{
            context.startActivity<SelectedRequestActivity>("ride" to Gson().toJson(dto))
        }
    }

    /**
     * Tints the status image's existing background in place. It handles shape, gradient and plain
     * color drawables; a background of any other type is left as it is.
     */
    private fun setStatusColor(holder: ViewHolder, color: Int) {
        val background = holder.status.background.mutate()
        when (background) {
            is ShapeDrawable -> {
                val paint = background.paint
                paint.color = ContextCompat.getColor(context, color)
            }
            is GradientDrawable ->
                background.setColor(ContextCompat.getColor(context, color))
            is ColorDrawable ->
                background.color = ContextCompat.getColor(context, color)
        }
    }

    override fun getItemCount() = ridesList.size

    fun updateDataSet(historyEntries: ArrayList<RidesListResponse.RidesListDto>) {
        this.ridesList = historyEntries
    }

    /**
     * Looks up each row's views once, when the holder is created, so onBindViewHolder can reuse
     * them each time the row is recycled.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var pickup: TextView
        var date: TextView
        var price: TextView
        var status: ImageView
        var linearLayout: LinearLayout

        init {
            pickup = v.findViewById(R.id.entry_from)
            date = v.findViewById(R.id.entry_date)
            price = v.findViewById(R.id.entry_price)
            status = v.findViewById(R.id.entry_status)
            linearLayout = itemView.findViewById(R.id.history_card_view)
        }
    }


}

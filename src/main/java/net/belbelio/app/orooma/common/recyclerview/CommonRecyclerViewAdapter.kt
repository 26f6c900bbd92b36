/*
 * Shows rows built by RecyclerViewManager, where each row is a list of BaseDsItem pairing a view
 * id with a value. Each holder inflates the one given layout. Binding looks up each item's view in
 * that holder and fills it by widget type: HTML text, an image loaded with Picasso, or a checkbox
 * state. Checkbox changes are written back into the item and reported through onItemClicked with
 * the row position, as row taps are.
 */
package net.belbelio.app.orooma.common.recyclerview

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import net.belbelio.letsgo.mishwar.driver.R

class CommonRecyclerViewAdapter(
    private val itemsList: MutableList<MutableList<BaseDsItem>>,
    private val layoutResourceId: Int,
    internal val onItemClicked: (Int, Any) -> Unit
) :
    RecyclerView.Adapter<CommonRecyclerViewAdapter.CommonViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {

        // Inflated with attachToRoot false, since RecyclerView attaches the holder's view itself.
        val view =
            LayoutInflater.from(parent.context).inflate(layoutResourceId, parent, false)


        return CommonViewHolder(view, itemsList)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        itemsList[position].forEach {
            // The row's items are pointed at the views of the holder being bound.
            it.view = holder.itemView.findViewById(it.resId)
            when {
                // CheckBox extends TextView, so it is excluded here and falls through to its own
                // branch below.
                it.view is TextView && it.view !is CheckBox -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        (it.view as TextView).text =
                            Html.fromHtml(it.value.toString(), Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        (it.view as TextView).text =
                            Html.fromHtml(it.value.toString())
                    }
                    // A zero balance shows as "--" instead: a Double value of 0.0 first renders as
                    // "0.0" and is then overwritten, while a non-Double value keeps its HTML text.
                    if (it.resId == R.id.balanceAfter) {
                        if ((it.value as? Double) == 0.0)
                            (it.view as TextView).text = "--"
                    }
                }
                // The value is appended to the media host URL as a path, and Picasso loads it. A
                // non-String value throws ClassCastException here.
                it.view is ImageView -> {
                    Picasso.with(holder.itemView.context).load("https://media-host.example/media/" + it.value as String).into(it.view as ImageView)
                }
                // This branch is reached only for CheckBox, because the first branch excludes it
                // and a CheckBox is not an ImageView.
                it.view is CheckBox -> {
                    (it.view as TextView).text = ""
                    (it.view as CheckBox).isChecked = it.value as Boolean
                    (it.view as CheckBox).setOnCheckedChangeListener { buttonView, isChecked ->
                        it.value = isChecked
                        onItemClicked(position, isChecked)
                    }
                }
            }
        }
        // A row tap reports the position and the whole row's item list as the value.
        holder.itemView.setOnClickListener {
            onItemClicked(position, itemsList[position])
        }
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class CommonViewHolder(view: View, itemsList: MutableList<MutableList<BaseDsItem>>) :
        RecyclerView.ViewHolder(view) {
        /**
         * Every item of every row is pointed at this holder's views, until onBindViewHolder points
         * the bound row's items at its own holder's views.
         */
        init {
            itemsList.forEach {
                it.forEach {
                    it.view = view.findViewById(it.resId)
                }
            }
        }
    }
}

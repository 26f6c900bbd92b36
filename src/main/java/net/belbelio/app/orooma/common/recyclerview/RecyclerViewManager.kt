/*
 * Turns a list of annotated data objects into a CommonRecyclerViewAdapter and attaches it to a
 * RecyclerView. setUp reads each object's properties by Kotlin reflection. Each ImageViewItem,
 * TextViewItem or CheckBoxItem annotation on a property becomes one BaseDsItem with the
 * annotation's view id and the property's value, giving one row per object. The views made here
 * from the context are placeholders, which the adapter swaps for views found in the inflated
 * layout.
 */
package net.belbelio.app.orooma.common.recyclerview

import android.content.Context
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.full.memberProperties

class RecyclerViewManager {
    companion object {
        fun setUp(
            resLayoutId: Int,
            context: Context,
            recyclerView: RecyclerView,
            list: List<BaseDs>,
            onItemClicked: (Int, Any) -> Unit
        ): CommonRecyclerViewAdapter {
            // Each annotated, non-null property of a data source becomes one view binding item
            val mainList: MutableList<MutableList<BaseDsItem>> =
                list.map { baseDs ->
                    return@map ArrayList<BaseDsItem>().apply {
                        // The order of properties here sets the order of items within a row, and
                        // so the order in which their views are bound.
                        baseDs::class.memberProperties.forEach { property ->
                            property.annotations.forEach {
                                // Other annotations are ignored; a property carrying two of these
                                // three yields two items with the same value.
                                when (it.annotationClass) {
                                    ImageViewItem::class -> {
                                        // A null getter result returns from this annotation's
                                        // lambda before add, so that annotation adds nothing while
                                        // the remaining annotations and properties are still read.
                                        add(
                                            BaseDsItem(
                                                ImageView(context),
                                                (it as ImageViewItem).resId,
                                                property.getter.call(baseDs) ?: return@forEach
                                            )
                                        )
                                    }
                                    TextViewItem::class -> {
                                        add(
                                            BaseDsItem(
                                                TextView(context),
                                                (it as TextViewItem).resId,
                                                property.getter.call(baseDs) ?: return@forEach
                                            )
                                        )
                                    }
                                    CheckBoxItem::class -> {
                                        add(
                                            BaseDsItem(
                                                CheckBox(context),
                                                (it as CheckBoxItem).resId,
                                                property.getter.call(baseDs) ?: return@forEach
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }.toMutableList()

            // The click callback is wrapped in a lambda that forwards position and value
            // unchanged.
            val adapter = CommonRecyclerViewAdapter(
                mainList,
                resLayoutId,
                { i: Int, any: Any -> onItemClicked(i, any) })
            recyclerView.adapter = adapter
            // Redraws all rows on the new adapter; the adapter is returned so callers can keep a
            // handle on it.
            adapter.notifyDataSetChanged()
            return adapter
        }
    }


}

/*
 * One binding of a layout view id to its value; the adapter reassigns view and value.
 */
package net.belbelio.app.orooma.common.recyclerview

import android.view.View

class BaseDsItem(
    var view: View,
    var resId: Int,
    var value: Any
)

/*
 * Marks a property whose value, rendered as HTML, fills the TextView with this id; runtime
 * retention lets reflection find it.
 */
package net.belbelio.app.orooma.common.recyclerview

@Retention(AnnotationRetention.RUNTIME)
annotation class TextViewItem(val resId: Int)

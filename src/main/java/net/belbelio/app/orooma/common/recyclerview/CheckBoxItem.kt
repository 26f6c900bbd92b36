/*
 * Marks a property whose Boolean value sets the checked state of the CheckBox with this id.
 */
package net.belbelio.app.orooma.common.recyclerview

annotation class CheckBoxItem(val resId: Int)

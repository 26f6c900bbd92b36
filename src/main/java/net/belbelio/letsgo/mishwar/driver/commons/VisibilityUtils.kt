/*
 * Vararg helpers that give every passed view the same visibility value; passing no views does
 * nothing.
 */
package net.belbelio.letsgo.mishwar.driver.commons

import android.view.View

fun makeVisible(vararg views: View) = views.forEach { it.visibility = View.VISIBLE }

fun makeInvisible(vararg views: View) = views.forEach { it.visibility = View.INVISIBLE }

/**
 * Unlike INVISIBLE, GONE also frees the views' layout space.
 */
fun makeGone(vararg views: View) = views.forEach { it.visibility = View.GONE }

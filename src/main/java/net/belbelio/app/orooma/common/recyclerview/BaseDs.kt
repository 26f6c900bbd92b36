/*
 * Base type for data objects whose annotated properties RecyclerViewManager turns into rows.
 */
package net.belbelio.app.orooma.common.recyclerview

abstract class BaseDs

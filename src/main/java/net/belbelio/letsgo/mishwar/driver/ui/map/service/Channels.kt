/*
 * Both channel definitions in one list, so they can be registered together.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

val notificationChannels = arrayListOf(DefaultNotificationChannel, DriverActiveNotificationChannel)

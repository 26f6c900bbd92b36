package net.belbelio.letsgo.mishwar.driver.fcm.ridecancel

/**
 * Emitted when destination is changed
 */
class OpenRideDestinationChangedEvent

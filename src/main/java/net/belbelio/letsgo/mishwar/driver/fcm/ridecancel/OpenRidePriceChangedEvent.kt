package net.belbelio.letsgo.mishwar.driver.fcm.ridecancel

/**
 * Emitted when price is changed
 */
class OpenRidePriceChangedEvent

/*
 * Declares a class with no fields, so an instance carries only its type.
 */
package net.belbelio.letsgo.mishwar.driver.fcm.ridecancel

class RideCancelledEvent

/*
 * Reads the device's current Firebase messaging token, which may be null.
 */
package net.belbelio.letsgo.mishwar.driver.fcm

import com.google.firebase.iid.FirebaseInstanceId

fun getFcmToken(): String? {
    return FirebaseInstanceId.getInstance().token
}

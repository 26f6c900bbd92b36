// Stand-in for Google Play services' ConnectionResult (not available here): the outcome of a failed
// GoogleApiClient connection, keeping only its error code.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)

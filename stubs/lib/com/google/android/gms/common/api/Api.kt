// Stand-in for Google Play services' Api (not available here): names an API a GoogleApiClient is
// built with, e.g. LocationServices.API.
package com.google.android.gms.common.api

class Api(val name: String)

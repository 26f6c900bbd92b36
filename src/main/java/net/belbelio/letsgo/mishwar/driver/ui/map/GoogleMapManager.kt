/*
 * Runs the driver's ride map by storing the GoogleMap once it is ready, moving the camera to a
 * fixed city, the device location or bounds around ride points, and drawing pickup and destination
 * markers with two route polylines. One RidePointsDs holds the shown ride; showRideMarkers
 * replaces it and clearMap removes it. It may be set before the map exists, and onMapReady then
 * draws it. Route legs come from saved PolylineOptions or from two lazy DirectionRouter instances
 * whose results return through showCurrentToPickupRoute and showPickupToDestRoute.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import net.belbelio.letsgo.mishwar.driver.commons.Constants
import net.belbelio.letsgo.mishwar.driver.ui.map.routing.DirectionRouter

class GoogleMapManager(val view: MapsActivity, val permissionManager: LocationPermissionManager, val locationManager: DeviceLocationManager) : OnMapReadyCallback {
    private var map: GoogleMap? = null
    /**
     * Null while no ride is shown. The routers' lambdas read it each time they run, so after
     * clearMap they return true.
     */
    private var ridePoints: RidePointsDs? = null

    /**
     * Built on first use. Its result callback draws and saves the current-to-pickup leg.
     */
    private val currentToPickupRouter by lazy {
        DirectionRouter(view, { ridePoints == null }, this::showCurrentToPickupRoute)
    }

    private val pickupToDestRouter by lazy {
        // Same as the router above but for the pickup-to-destination leg. The extra false argument
        // is passed to DirectionRouter as it stands.
        DirectionRouter(view, { ridePoints == null }, this::showPickupToDestRoute, false)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // setPadding takes pixels, so the top 72 pixels are kept clear of controls and camera
        // framing.
        map?.setPadding(0, 72, 0, 0)
        zoomOnKhartoum()
        // The location layer settings are applied only inside the permission callback, once access
        // is granted.
        permissionManager.withLocationPermission {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isRotateGesturesEnabled = true
        }
        // showRideMarkers may run before the map exists, and its drawing then stops early, so the
        // stored ride is drawn here.
        if (ridePoints != null) {
            showRideMarkersFromSaved()
        }
    }

    /**
     * Jumps without animation and is used for the first view.
     */
    private fun closeOnLocation(location: LatLng, zoom: Float) {
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom))
    }

    private fun animateToLocation(location: LatLng, zoom: Float) {
        val cameraPosition = CameraPosition.Builder().target(location).zoom(zoom).build()
        map?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun zoomOnKhartoum() {
        closeOnLocation(LatLng(Constants.KHARTOUM_COORDS.lat, Constants.KHARTOUM_COORDS.lng),12f)
    }

    /**
     * The location arrives through a callback. A null result shows a dialog instead of moving the
     * camera.
     */
    fun zoomToCurrentPoint() {
        locationManager.getLocation { currentLocation ->
            if (currentLocation == null) {
                view.showLocationNotAvailableDialog()
                return@getLocation
            }
            animateToLocation(currentLocation, 14f)
        }
    }

    fun zoomToPickupPoint(presenter: MapsPresenter) {
        // Each elvis return leaves without moving if there is no ongoing ride or a coordinate is
        // null.
        animateToLocation(LatLng(presenter.ongoingRide?.pickupLat ?: return, presenter.ongoingRide?.pickupLng ?: return), 14f)
    }

    fun zoomToDestPoint(presenter: MapsPresenter) {
        animateToLocation(LatLng(presenter.ongoingRide?.destLat ?: return, presenter.ongoingRide?.destLng ?: return), 14f)
    }

    fun zoomToCurrentToPickupRoute(presenter: MapsPresenter) {
        locationManager.getLocation { currentLocation ->
            if (currentLocation == null) {
                view.showLocationNotAvailableDialog()
                return@getLocation
            }
            val builder = LatLngBounds.Builder()
            builder.include(LatLng(presenter.ongoingRide?.pickupLat ?: return@getLocation, presenter.ongoingRide?.pickupLng ?: return@getLocation))
            builder.include(currentLocation)

            // Frames both the current location and the pickup point, with a 72 dp margin converted
            // to pixels by the view.
            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), view.toDip(72))
            map?.animateCamera(cu)
        }
    }

    fun zoomToPickupToDestRoute(presenter: MapsPresenter) {
        val builder = LatLngBounds.Builder()
        // A missing ride or coordinate ends the call before any bounds are built.
        val pickupPoint = LatLng(presenter.ongoingRide?.pickupLat ?: return, presenter.ongoingRide?.pickupLng ?: return)
        val destPoint = LatLng(presenter.ongoingRide?.destLat ?: return, presenter.ongoingRide?.destLng ?: return)
        builder.include(pickupPoint)
        builder.include(destPoint)

        val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), view.toDip(72))
        map?.animateCamera(cu)
    }

    fun showRideMarkers(pickupPoint: LatLng, destPoint: LatLng?, routeOptions: Pair<PolylineOptions?, PolylineOptions?>) {
        // Old markers and lines are removed and ridePoints is nulled before the new ride is
        // stored.
        clearMap()
        ridePoints = RidePointsDs(pickupPoint, destPoint)
        ridePoints?.routeOptions = routeOptions
        showRideMarkersFromSaved()
    }

    private fun showRideMarkersFromSaved() {
        // Without a map nothing is drawn; onMapReady calls this again once the map arrives.
        if (map == null) {
            return
        }
        // Removing first keeps a repeated call, such as the one from onMapReady, from leaving a
        // duplicate marker.
        ridePoints?.pickupMarker?.remove()
        ridePoints?.pickupMarker =
            map?.addMarker(
                MarkerOptions()
                    .position(ridePoints?.pickupPoint ?: return)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            resizeMapIcons("pickup_loc", 100, 100)
                        )
                    )
                    .draggable(false)
            )

        ridePoints?.destMarker?.remove()
        // A ride without a destination gets no destination marker and, below, no second leg.
        ridePoints?.destPoint?.let { destPoint ->
            ridePoints?.destMarker =
                map?.addMarker(
                    MarkerOptions()
                        .position(destPoint)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                resizeMapIcons("dest_loc", 100, 100)
                            )
                        )
                        .draggable(false)
                )

        }
        // Saved legs are drawn again; a leg not saved yet is asked of its router.
        val points = ridePoints ?: return
        val (toPickup, toDest) = points.routeOptions
        // A fresh first leg needs the device location, and a null location leaves that leg
        // undrawn.
        if (toPickup != null) showCurrentToPickupRoute(toPickup)
        else locationManager.getLocation { current -> current?.let { currentToPickupRouter.route(it, points.pickupPoint) } }
        val destPoint = points.destPoint ?: return
        // For example, routeOptions = (saved, null) redraws the first leg and asks
        // pickupToDestRouter for the second.
        if (toDest != null) showPickupToDestRoute(toDest) else pickupToDestRouter.route(points.pickupPoint, destPoint)
    }

    fun navigate(toPickUp: Boolean, presenter: MapsPresenter) {
        // toPickUp false targets the destination and true targets the pickup. A missing coordinate
        // returns without starting navigation.
        val latLng = if (!toPickUp) {
            LatLng(presenter.ongoingRide?.destLat ?: return, presenter.ongoingRide?.destLng ?: return)
        } else {
            LatLng(presenter.ongoingRide?.pickupLat ?: return, presenter.ongoingRide?.pickupLng ?: return)
        }
        view.startNavigation(latLng)
    }

    fun clearMap() {
        // clear markers
        ridePoints?.pickupMarker?.remove()
        ridePoints?.destMarker?.remove()

        // clear polylines
        ridePoints?.currentToPickupPolyline?.remove()
        ridePoints?.pickupToDestPolyline?.remove()

        // Nulling also makes both show*Route methods skip drawing until a new ride is set.
        ridePoints = null
    }

    fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap {
        val imageBitmap =
            BitmapFactory.decodeResource(view.resources, view.resources.getIdentifier(iconName, "drawable", view.packageName))
        val resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false)
        return resizedBitmap
    }

    fun showCurrentToPickupRoute(polylineOptions: PolylineOptions) {
        // apply on ridePoints skips both drawing and saving when no ride is shown.
        ridePoints?.apply {
            // The previous line is removed first, so repeated router results replace each other
            // rather than stack.
            currentToPickupPolyline?.remove()
            currentToPickupPolyline = map?.addPolyline(polylineOptions)
            // The options are saved on the view even if map is null and no line was added.
            view.saveCurrentToPickupRoutePolylineOptions(polylineOptions)
        }
    }

    fun showPickupToDestRoute(polylineOptions: PolylineOptions) {
        ridePoints?.apply {
            pickupToDestPolyline?.remove()
            pickupToDestPolyline = map?.addPolyline(polylineOptions)
            view.savePickupToDestRoutePolylineOptions(polylineOptions)
        }
    }

    /**
     * Holds one ride's points and the map objects drawn for it. routeOptions.first is the
     * current-to-pickup leg and second is the pickup-to-destination leg, as read in
     * showRideMarkersFromSaved.
     */
    data class RidePointsDs(
        var pickupPoint: LatLng, var destPoint: LatLng?, var pickupMarker: Marker? = null,
        var destMarker: Marker? = null, var currentToPickupPolyline: Polyline? = null,
        var pickupToDestPolyline: Polyline? = null,
        var routeOptions: Pair<PolylineOptions?, PolylineOptions?> = Pair(null, null)
    )
}

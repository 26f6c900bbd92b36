/*
 * Shows a new ride request on a Google Map. When the map is ready, it enables the my-location
 * layer if location permission is granted, places the pickup marker and the optional destination
 * marker, and asks two DirectionRouter instances for routes. One route runs from the device's
 * location to the pickup point, the other from pickup to destination. Each router's callback draws
 * its polyline and replaces the previous one stored in ridePoints. The camera is framed once,
 * after the map finishes loading. Every map call goes through the nullable map field, so calls
 * made before onMapReady add nothing.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationManager
import net.belbelio.letsgo.mishwar.driver.ui.map.LocationPermissionManager
import net.belbelio.letsgo.mishwar.driver.ui.map.routing.DirectionRouter
import org.jetbrains.anko.dip

class RequestMapManager(
    private val view: NewRequestActivity,
    private val permissionManager: LocationPermissionManager,
    private val locationManager: DeviceLocationManager,
    private val pickupPoint: LatLng,
    private val destinationPoint: LatLng?,
    private val pickupAddress: String,
    private val destAddress: String?

) : OnMapReadyCallback {


    /**
     * Becomes true only after a camera move succeeds, so only the first successful zoomMap call
     * moves the camera.
     */
    private var didZoom: Boolean = false;
    private var map: GoogleMap? = null


    /**
     * Keeps the markers and polylines currently on the map, so each redraw can remove the old
     * object before adding its replacement.
     */
    data class RidePointsDs(
        var pickupPoint: LatLng,
        var destPoint: LatLng?,
        var pickupMarker: Marker? = null,
        var destMarker: Marker? = null,
        var currentToPickupPolyline: Polyline? = null,
        var pickupToDestPolyline: Polyline? = null,
        var routeOptions: Pair<PolylineOptions?, PolylineOptions?> = Pair(null, null)
    )


    /**
     * Created on first use; its result callback draws the device-to-pickup polyline.
     */
    private val currentToPickupRouter: DirectionRouter by lazy {
        DirectionRouter(view, { true }, { showCurrentToPickupRoute(it) });
    }

    /**
     * Created on first use, and only when a destination exists; its result callback draws the
     * pickup-to-destination polyline.
     */
    private val pickupToDestRouter: DirectionRouter by lazy {
        DirectionRouter(view, { true }, { showPickupToDestRoute(it) }, false);
    }


    private var ridePoints: RidePointsDs = RidePointsDs(pickupPoint, destinationPoint)


    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {

        this.map = googleMap;

        // setPadding takes raw pixels, so this top inset does not scale with screen density,
        // unlike the dip(72) bounds padding below.
        map?.setPadding(0, 72, 0, 0)


        // The my-location layer is switched on only inside the permission callback, which is why
        // the MissingPermission lint warning is suppressed.
        permissionManager.withLocationPermission {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isRotateGesturesEnabled = true
        }


        // Markers can be added right away, but the camera waits for the loaded callback because
        // newLatLngBounds needs a map that has already been laid out.
        showRideMarkersFromSaved()

        map?.setOnMapLoadedCallback {
            zoomMap();
        };

    }


    // Zooms the camera once; a failed attempt leaves it open for a retry.
    fun zoomMap() {

        if (didZoom) return;
        if (map == null) return;
        // An exception here, such as one from a bounds update before layout, stores false so a
        // later call can retry.
        this.didZoom = try {


            if (destinationPoint == null) {
                zoomToPickupLocation()
            } else {
                zoomToPickupToDestRoute();
            }

            true;
        } catch (e: Exception) {
            e.printStackTrace();
            false;
        };


    }


    private fun closeOnLocation(location: LatLng, zoom: Float) {
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
    }

    private fun zoomToPickupLocation() {

        // With no destination, the camera centres on pickup at fixed zoom level 12.
        closeOnLocation(pickupPoint, 12f);

    }

    private fun zoomToPickupToDestRoute() {


        val bounds = LatLngBounds.Builder();
        bounds.include(pickupPoint);
        // Reached only from zoomMap's non-null branch, so the non-null assertion holds.
        bounds.include(destinationPoint!!);

        // Converts 72 dp to pixels and keeps both points that far from the map edges.
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
            bounds.build(), view.dip(72)
        )

        map?.moveCamera(cameraUpdate);


    }





    private fun showRideMarkersFromSaved() {
        if (this.map == null) return;


        // Removing the old marker first stops repeated calls from stacking duplicates.
        ridePoints.pickupMarker?.remove();
        ridePoints.pickupMarker = map?.addMarker(
            MarkerOptions()
                .position(ridePoints.pickupPoint)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("pickup_loc", 100, 100)))
                .title(view.getString(R.string.pickup_point))
                .snippet(pickupAddress)
                .draggable(false)
        )

        ridePoints.pickupMarker?.showInfoWindow();


        ridePoints.destMarker?.remove();

        ridePoints.destPoint?.let { destPoint ->
            ridePoints.destMarker = map?.addMarker(
                MarkerOptions()
                    .position(destPoint)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dest_loc", 100, 100)))
                    .title(view.getString(R.string.destination_point))
                    .snippet(destAddress)
                    .draggable(false)
            )
        }

        // The device-to-pickup route is requested only if a location is returned; a null location
        // skips it.
        locationManager.getLocation { current -> current?.let { currentToPickupRouter.route(it, ridePoints.pickupPoint) } }
        ridePoints.destPoint?.let { pickupToDestRouter.route(ridePoints.pickupPoint, it) }
    }

    private fun clearMap() {
        ridePoints.pickupMarker?.remove()
        ridePoints.destMarker?.remove()
        ridePoints.currentToPickupPolyline?.remove();
        ridePoints.pickupToDestPolyline?.remove();
    }


    /**
     * Looks up the drawable by name at runtime, so iconName must match a drawable resource; the
     * bitmap is scaled to exact pixel dimensions without filtering.
     */
    private fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(
            view.resources,
            view.resources.getIdentifier(iconName, "drawable", view.packageName)


        )

        return Bitmap.createScaledBitmap(imageBitmap, width, height, false)
    }


    /**
     * Removes the previous polyline so only the latest route stays visible.
     */
    internal fun showCurrentToPickupRoute(polylineOptions: PolylineOptions) {

        ridePoints.currentToPickupPolyline?.remove();
        ridePoints.currentToPickupPolyline = this.map?.addPolyline(polylineOptions);
    }

    internal fun showPickupToDestRoute(polylineOptions: PolylineOptions) {

        ridePoints.pickupToDestPolyline?.remove();
        ridePoints.pickupToDestPolyline = this.map?.addPolyline(polylineOptions);
    }


}

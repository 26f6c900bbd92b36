// Stand-in for the app's backend data (the real server at api.example:4567 is not available):
// drivers, car types, rides, payment log entries, settings and issued OAuth tokens, all kept in
// memory, loaded from a JSON file (see sample-data.json) or set by the calling code.
package backend

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.UUID

/** Progress of a ride; the names are those of the app's RideStatus. */
enum class Step {
    pending, accepted, onTheWay, arrivedAtPickup, passengerOnBoard, arrivedAtDestination, completed, cancelled;

    fun next(): Step? = if (this == completed || this == cancelled) null else values()[ordinal + 1]
}

/** Ride state shown in the rides list; the names are those of the app's RidesListResponse.RequestStatus. */
enum class ListStatus { notAccepted, driverRejected, driverCanceled, passengerCanceled, adminCanceled, completed, accepted }

/** The names are those of the app's RideType. */
enum class RideKind { twoPointRide, openRide }

/** Keys are those of the app's CarTypeDto, so it is written to replies as it stands. */
class CarType(var id: Int = 0, var nameEn: String = "", var nameAr: String = "")

/** Keys are those of the app's DashboardDataDto.ProfileGroup. */
class ProfileGroup(
    @SerializedName("name") var name: String = "",
    @SerializedName("commission") var commission: Double = 0.0,
    @SerializedName("is_commission_percentage") var isCommissionPercentage: Boolean = false
)

class Driver(
    var id: Long = 0,
    var email: String = "",
    var password: String = "",
    var fullName: String = "",
    var phone: String = "",
    var imageUrl: String = "",
    var isMale: Boolean = true,
    var isEconomic: Boolean = false,
    var balance: Double = 0.0,
    var minimumBalance: Double = 0.0,
    var currency: String = "SDG",
    var vehicle: String = "",
    var model: String? = null,
    var plate: String = "",
    var licenseNumber: String = "",
    var profileGroup: ProfileGroup = ProfileGroup(),
    var mainCarTypeId: Int = 0,
    var optionalCarTypeId: Int? = null,
    var active: Boolean = false,
    var activeCarTypeId: Int = -1,
    var lat: Double? = null,
    var lng: Double? = null,
    var fcmToken: String? = null
)

class Ride(
    var id: Long = 0,
    /** The driver the ride is offered to or taken by; null while nobody has it. */
    var driverId: Long? = null,
    var pickupLat: Double = 0.0,
    var pickupLng: Double = 0.0,
    var pickupAddress: String = "",
    var destLat: Double? = null,
    var destLng: Double? = null,
    var destAddress: String? = null,
    var carTypeId: Int = 0,
    var notes: String = "",
    var price: Int? = null,
    var time: Long = 0,
    var status: ListStatus = ListStatus.notAccepted,
    var step: Step = Step.pending,
    var passengerName: String = "",
    var passengerPhone: String = "",
    var rideType: RideKind = RideKind.twoPointRide,
    var bookingKey: String = "",
    /** When the ride last moved a step (epoch ms), for the wait rule between steps. */
    var stepAt: Long = 0,
    var cancelReason: String? = null,
    var cancelledAtStep: Step? = null,
    var finishedAt: Long? = null,
    var paid: Boolean = false,
    var payment: Double? = null,
    /** Distance driven with the passenger on board, from the driver's location updates. */
    var meterKm: Double = 0.0
) {
    val isCancelled: Boolean
        get() = status == ListStatus.driverCanceled || status == ListStatus.passengerCanceled ||
                status == ListStatus.adminCanceled || step == Step.cancelled
}

/** One payment log line; keys are those of the app's PaymentLogDto (operation: a RidePaymentNote name). */
class PaymentEntry(
    var driverId: Long = 0,
    @SerializedName("amount") var amount: Double = 0.0,
    @SerializedName("date") var date: Long = 0,
    @SerializedName("operation") var operation: String? = null,
    @SerializedName("pickup") var pickup: String = "",
    @SerializedName("destination") var destination: String = "",
    @SerializedName("booking") var booking: String = "",
    @SerializedName("balance_after") var balanceAfter: Double? = null
)

class BackendData(
    var drivers: MutableList<Driver> = mutableListOf(),
    var carTypes: MutableList<CarType> = mutableListOf(),
    var rides: MutableList<Ride> = mutableListOf(),
    var payments: MutableList<PaymentEntry> = mutableListOf(),
    var paymentMetaText: String = "",
    /** Below this version code: token answers status 1, version check answers 2 (no skip). */
    var minVersionCode: Int = 0,
    /** Below this (but not below the minimum): version check answers 1 (skip allowed). */
    var latestVersionCode: Int = 0,
    /** Charged when the driver cancels after setting out (onTheWay or arrivedAtPickup). */
    var cancellationFee: Double = 0.0,
    /** Minimum time between two ride steps; a faster step gets status 2 with the seconds left. */
    var minSecondsBetweenSteps: Int = 0,
    /** Open-ride fare: base + per km driven with the passenger on board. */
    var openRideBaseFare: Double = 0.0,
    var openRidePerKm: Double = 0.0,
    /** The OAuth client the app sends (Basic) when refreshing tokens; see ServerCaller. */
    var clientId: String = "YOUR_CLIENT_ID",
    var clientSecret: String = "YOUR_CLIENT_SECRET"
) {
    /** Issued access tokens and refresh tokens, each to the driver's id. A refresh token stays valid
     *  until its driver logs in again (the map's parallel calls refresh with the same one). */
    @Transient val accessTokens: MutableMap<String, Long> = mutableMapOf()
    @Transient val refreshTokens: MutableMap<String, Long> = mutableMapOf()

    fun driver(id: Long?): Driver? = drivers.firstOrNull { it.id == id }
    fun driverByEmail(email: String): Driver? = drivers.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun driverByPhone(phone: String): Driver? =
        if (phone.isBlank()) null else drivers.firstOrNull { localPhone(it.phone) == localPhone(phone) }
    fun carType(id: Int?): CarType? = carTypes.firstOrNull { it.id == id }
    fun ride(id: Long): Ride? = rides.firstOrNull { it.id == id }
    fun paymentsOf(driverId: Long): List<PaymentEntry> = payments.filter { it.driverId == driverId }

    /** Issues a fresh random access/refresh token pair for the driver. */
    fun issueTokens(driverId: Long): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = driverId
        refreshTokens[refresh] = driverId
        return access to refresh
    }

    /** The driver an Authorization header belongs to: the bare token or "Bearer <token>". */
    fun driverForAuthorization(header: String?): Driver? {
        val token = header?.trim()?.let { if (it.startsWith("Bearer ", true)) it.substring(7).trim() else it }
        return driver(accessTokens[token ?: return null] ?: return null)
    }

    companion object {
        val gson = Gson()

        fun fromJson(json: String): BackendData = gson.fromJson(json, BackendData::class.java)

        fun load(file: File): BackendData = fromJson(file.readText(Charsets.UTF_8))

        /** +249XXXXXXXXX, 00249XXXXXXXXX and 0XXXXXXXXX all name the same Sudanese number. */
        fun localPhone(phone: String): String {
            val p = phone.trim().replace(" ", "")
            return when {
                p.startsWith("+249") -> p.substring(4)
                p.startsWith("00249") -> p.substring(5)
                p.startsWith("0") -> p.substring(1)
                else -> p
            }
        }
    }
}

// Stand-in for the app's own backend at http://api.example:4567/ (not available here): serves every
// endpoint of ServerAPI except the payments gateway, on 127.0.0.1 with the JDK's HttpServer, working
// on the in-memory BackendData (credentials and tokens checked, ride steps moved, balances moved).
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.Base64
import java.util.Collections

/**
 * Runs an HTTP server on the JDK's HttpServer once start is called, and sends every request
 * through respond and then dispatch, which holds a lock on data while it works. dispatch first
 * records the path in calls. It then returns any reply placed in failures for that path, or else
 * picks the first route that matches both the method and the path. Token routes first look up the
 * driver from the Authorization header and give 401 when none is found. Handlers change the
 * in-memory BackendData and answer with a JSON map that holds a "status" code. Argument, state and
 * JSON parse exceptions become status INVALID, and any other exception gives HTTP 500.
 */
private val gson = Gson()

class BackendStandIn(var data: BackendData = BackendData.load(File(DEFAULT_DATA_FILE))) {

    /** One incoming call: form fields, query, raw body (JSON read on demand), path tail and token's driver. */
    class Request(
        val param: String,
        val query: Map<String, String>,
        val form: Map<String, String>,
        val body: String,
        val authorization: String?
    ) {
        lateinit var driver: Driver
        val json: JsonObject by lazy { gson.fromJson(body, JsonObject::class.java) ?: JsonObject() }

        fun field(name: String): String = form[name] ?: query[name] ?: throw IllegalArgumentException("missing $name")

        fun jsonField(name: String): JsonElement =
            json.get(name)?.takeIf { !it.isJsonNull } ?: throw IllegalArgumentException("missing $name")
    }

    class Reply(val code: Int, val body: Any?)

    private class Route(val method: String, val path: String, val needsToken: Boolean, val handle: (Request) -> Reply)

    /** A path ending in "/{}" takes its last segment as Request.param. */
    private val routes = listOf(
        Route("POST", "/oauth/token/driver", false) { token(it) },
        Route("GET", "/api/public/driver/v1/version", false) { version(it) },
        Route("POST", "/api/driver/v1/login", true) { login(it) },
        Route("POST", "/api/driver/v2/active", true) { active(it) },
        Route("POST", "/api/driver/v1/cancel/{}", true) { cancel(it) },
        Route("POST", "/api/driver/v1/rides_list", true) { ridesList(it) },
        Route("POST", "/api/driver/v1/update_fcm_token", true) { it.driver.fcmToken = it.field("fcm_token"); ok(0) },
        Route("POST", "/api/driver/v1/accept", true) { accept(it) },
        Route("POST", "/api/driver/v1/car_types/get", true) { carTypes(it) },
        Route("POST", "/api/driver/v1/ride_status", true) { rideStatus(it) },
        Route("POST", "/api/driver/v1/ride_complete", true) { completeRide(it) },
        Route("GET", "/api/driver/v1/cancellation_fees/{}", true) { cancellationFees(it) },
        Route("POST", "/api/driver/v1/dashboard_info", true) { dashboard(it) },
        Route("GET", "/api/driver/v1/payments_log", true) { paymentsLog(it) },
        Route("POST", "/api/driver/v1/two_point_to_open", true) { toOpenRide(it) },
        Route("POST", "/api/driver/v1/transfer_balance", true) { transfer(it) },
        Route("GET", "/api/driver/v1/recipient_info/{}", true) { recipientInfo(it) },
        Route("GET", "/api/driver/v1/balance", true) { balance(it) },
        Route("GET", "/api/driver/v1/payment_meta/get", true) { ok(0, "text" to data.paymentMetaText) }
    )

    /** Replies a test puts in place of a path's own answer, as a failing server gives them. */
    val failures: MutableMap<String, Reply> = Collections.synchronizedMap(mutableMapOf())

    /** The paths called so far, oldest first. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private var server: HttpServer? = null

    fun start(port: Int = 4567, host: String = "127.0.0.1"): BackendStandIn {
        val httpServer = HttpServer.create(InetSocketAddress(host, port), 0)
        httpServer.createContext("/") { exchange -> respond(exchange) }
        httpServer.start()
        server = httpServer
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            synchronized(data) { dispatch(exchange, body) }
        } catch (e: Exception) {
            when (e) {
                is IllegalArgumentException, is IllegalStateException, is UnsupportedOperationException,
                is JsonParseException -> ok(INVALID, "error" to e.toString())
                else -> Reply(500, mapOf("status" to 12, "error" to e.toString()))
            }
        }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange, body: String): Reply {
        val method = exchange.requestMethod.toUpperCase()
        val path = exchange.requestURI.path
        calls.add(path)
        failures[path]?.let { return it }
        val route = routes.firstOrNull { it.method == method && paramOf(it.path, path) != null }
            ?: return Reply(404, mapOf("error" to "no route for $method $path"))
        val isForm = exchange.requestHeaders.getFirst("Content-Type")
            ?.startsWith("application/x-www-form-urlencoded", ignoreCase = true) == true
        val request = Request(paramOf(route.path, path) ?: "", parseForm(exchange.requestURI.rawQuery),
            if (isForm) parseForm(body) else emptyMap(), body, exchange.requestHeaders.getFirst("Authorization"))
        if (route.needsToken) {
            request.driver = data.driverForAuthorization(request.authorization) ?: return unauthorized()
        }
        return route.handle(request)
    }

    /** "" for an exact match, the last segment for a "prefix/{}" route, null when the path doesn't match. */
    private fun paramOf(routePath: String, path: String): String? {
        if (!routePath.endsWith("/{}")) return if (routePath == path) "" else null
        val prefix = routePath.dropLast(2)
        val rest = if (path.startsWith(prefix)) path.substring(prefix.length) else return null
        return if (rest == "" || rest.contains('/')) null else rest
    }

    private fun parseForm(text: String?): Map<String, String> {
        if (text == null || text == "") return emptyMap()
        return text.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    }

    private fun ok(status: Int, vararg fields: Pair<String, Any?>): Reply =
        Reply(200, linkedMapOf<String, Any?>("status" to status).apply { putAll(fields) })

    private fun unauthorized() = Reply(401, mapOf("error" to "unauthorized"))

    private fun now() = System.currentTimeMillis()

    // ---- tokens and version -------------------------------------------------------------------

    private fun token(r: Request): Reply {
        val grantType = r.form["grant_type"]
        if (grantType != null) {
            val refreshToken = r.form["refresh_token"] ?: ""
            val driverId = data.refreshTokens[refreshToken]
            // 400 (invalid_grant), not 401: a 401 here would make OkHttp run the app's OAuthAuthenticator
            // on the refresh call itself, which refreshes again, recursing without end.
            if (grantType != "refresh_token" || basicCredentials(r.authorization) != (data.clientId to data.clientSecret) ||
                driverId == null) return Reply(400, mapOf("error" to "invalid_grant"))
            return tokens(driverId)
        }
        val versionCode = r.form["version_code"]?.toIntOrNull() ?: return Reply(400, mapOf("error" to "version_code missing"))
        val credentials = basicCredentials(r.authorization) ?: return unauthorized()
        val driver = data.driverByEmail(credentials.first)?.takeIf { it.password == credentials.second }
            ?: return unauthorized()
        if (versionCode < data.minVersionCode) return ok(TOKEN_OUTDATED_VERSION)
        data.refreshTokens.values.removeAll { it == driver.id }
        return tokens(driver.id)
    }

    private fun tokens(driverId: Long): Reply {
        val issued = data.issueTokens(driverId)
        return ok(0, "access_token" to issued.first, "refresh_token" to issued.second)
    }

    /** "Basic base64(user:password)", split on the first colon. */
    private fun basicCredentials(header: String?): Pair<String, String>? {
        val value = header?.trim() ?: return null
        if (!value.startsWith("Basic ", ignoreCase = true)) return null
        val decoded = try {
            String(Base64.getDecoder().decode(value.substring(6).trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return if (decoded.contains(':')) decoded.substringBefore(':') to decoded.substringAfter(':') else null
    }

    private fun version(r: Request): Reply {
        val versionCode = r.field("version_code").toInt()
        return ok(when {
            versionCode < data.minVersionCode -> VERSION_OUTDATED_NO_SKIP
            versionCode < data.latestVersionCode -> VERSION_OUTDATED_SKIP
            else -> 0
        })
    }

    // ---- driver -------------------------------------------------------------------------------

    private fun login(r: Request): Reply {
        val d = r.driver
        d.fcmToken = r.field("fcm_token")
        return ok(0, LOGIN_DRIVER_KEY to mapOf("full_name" to d.fullName, "email" to d.email, "phone" to d.phone,
            "is_male" to d.isMale, "is_economic" to d.isEconomic, "image_url" to d.imageUrl))
    }

    private fun active(r: Request): Reply {
        val d = r.driver
        val isActive = r.field("is_active").toBoolean()
        val lat = r.field("lat").toDouble()
        val lng = r.field("lng").toDouble()
        val carTypeId = r.field("car_type_id").toInt()
        val requestId = r.field("request_id").toLong()
        val fcmToken = r.field("fcm_token")
        if (isActive && carTypeId != d.mainCarTypeId && carTypeId != d.optionalCarTypeId) return ok(INVALID)
        d.fcmToken = fcmToken
        if (!isActive) {
            d.active = false
            d.activeCarTypeId = -1
            return ok(0)
        }
        // Location updates during a ride with the passenger on board run the open-ride meter.
        val ride = data.ride(requestId)
        val lastLat = d.lat
        val lastLng = d.lng
        if (ride != null && ride.driverId == d.id && ride.step == Step.passengerOnBoard && d.active &&
            lastLat != null && lastLng != null) ride.meterKm += distanceKm(lastLat, lastLng, lat, lng)
        d.active = true
        d.activeCarTypeId = carTypeId
        d.lat = lat
        d.lng = lng
        return ok(0)
    }

    private fun carTypes(r: Request): Reply {
        val main = data.carType(r.driver.mainCarTypeId) ?: return ok(INVALID)
        return ok(0, "mainCarType" to main, "optionalCarType" to data.carType(r.driver.optionalCarTypeId))
    }

    private fun balance(r: Request): Reply =
        ok(0, "balance_data" to mapOf("balance" to r.driver.balance, "minimum_balance" to r.driver.minimumBalance))

    // ---- rides --------------------------------------------------------------------------------

    private fun ownRide(r: Request, id: Long): Ride? = data.ride(id)?.takeIf { it.driverId == r.driver.id }

    private fun isOngoing(ride: Ride) = (ride.status == ListStatus.notAccepted || ride.status == ListStatus.accepted) &&
            !ride.isCancelled && ride.step != Step.completed

    private fun ridesList(r: Request): Reply {
        val previous = r.field("get_previous").toBoolean()
        val list = data.rides.filter { it.driverId == r.driver.id && isOngoing(it) != previous }.sortedByDescending { it.time }
        return ok(0, "rides" to list.map { rideJson(it) })
    }

    private fun rideJson(ride: Ride) = mapOf(
        "pickup_lat" to ride.pickupLat, "pickup_lnt" to ride.pickupLng, "pickup_address" to ride.pickupAddress,
        "dest_lat" to ride.destLat, "dest_lng" to ride.destLng, "dest_address" to ride.destAddress,
        "car_type_dto" to (data.carType(ride.carTypeId) ?: CarType(ride.carTypeId, "", "")),
        "notes" to ride.notes, "price" to ride.price, "time" to ride.time, "status" to ride.status.name,
        "passenger_name" to ride.passengerName, "passenger_phone" to ride.passengerPhone,
        "ride_type" to ride.rideType.name, "id" to ride.id, "booking_key" to ride.bookingKey
    )

    private fun accept(r: Request): Reply {
        val ride = data.ride(r.field("ride_id").toLong())
        val accepted = r.field("accepted").toBoolean()
        if (ride == null || ride.status != ListStatus.notAccepted || ride.step != Step.pending ||
            (ride.driverId ?: r.driver.id) != r.driver.id) return ok(ACCEPT_UNAVAILABLE)
        ride.driverId = r.driver.id
        if (accepted) {
            ride.status = ListStatus.accepted
            ride.step = Step.accepted
            ride.stepAt = now()
        } else {
            ride.status = ListStatus.driverRejected
        }
        return ok(0)
    }

    private fun rideStatus(r: Request): Reply {
        val ride = ownRide(r, r.jsonField("ride_id").asLong) ?: return ok(INVALID)
        val wanted = Step.valueOf(r.jsonField("status").asString)
        val canWait = r.json.get("canHandleWait")?.takeIf { !it.isJsonNull }?.asBoolean ?: true
        val current = if (ride.isCancelled) Step.cancelled else ride.step
        // Only the next step is accepted; anything else means the app's status is outdated.
        if (current == Step.pending || wanted != current.next())
            return ok(STATUS_OUTDATED, "ride_status" to current.name, "price" to ride.price)
        val waitMs = data.minSecondsBetweenSteps * 1000L - (now() - ride.stepAt)
        if (canWait && waitMs > 0)
            return ok(STATUS_WAIT, "waitingSeconds" to ((waitMs + 999) / 1000).toInt(), "ride_status" to current.name)
        moveTo(ride, wanted)
        return ok(0, "ride_status" to wanted.name, "price" to ride.price)
    }

    private fun moveTo(ride: Ride, step: Step) {
        ride.step = step
        ride.stepAt = now()
        if (step == Step.completed) {
            ride.status = ListStatus.completed
            ride.finishedAt = now()
            if (ride.rideType == RideKind.openRide)
                ride.price = Math.round(data.openRideBaseFare + data.openRidePerKm * ride.meterKm).toInt()
        }
    }

    /** Pays a completed ride once: the driver's commission (percentage of the price or fixed) leaves the balance. */
    private fun completeRide(r: Request): Reply {
        val ride = ownRide(r, r.jsonField("ride_id").asLong) ?: return ok(INVALID)
        val payment = r.jsonField("payment").asDouble
        if (!ride.paid) {
            if (ride.isCancelled || (ride.step != Step.arrivedAtDestination && ride.step != Step.completed)) return ok(INVALID)
            if (ride.step == Step.arrivedAtDestination) moveTo(ride, Step.completed)
            val price = ride.price ?: 0
            if (payment < price) return ok(INVALID)
            ride.paid = true
            ride.payment = payment
            val group = r.driver.profileGroup
            val commission = if (group.isCommissionPercentage) price * group.commission / 100 else group.commission
            charge(r.driver, -commission, "DriverCommission", ride)
        }
        return ok(0, "ride_status" to Step.completed.name, "price" to ride.price)
    }

    private fun feeFor(ride: Ride) =
        if (ride.step == Step.onTheWay || ride.step == Step.arrivedAtPickup) data.cancellationFee else 0.0

    private fun cancellationFees(r: Request): Reply {
        val ride = ownRide(r, r.param.toLong()) ?: return ok(INVALID, "fees" to 0.0)
        return ok(0, "fees" to feeFor(ride))
    }

    private fun cancel(r: Request): Reply {
        val ride = ownRide(r, r.param.toLong()) ?: return ok(INVALID)
        if (ride.isCancelled) return ok(0)
        if (ride.step != Step.accepted && ride.step != Step.onTheWay && ride.step != Step.arrivedAtPickup) return ok(INVALID)
        val fee = feeFor(ride)
        ride.cancelledAtStep = ride.step
        ride.step = Step.cancelled
        ride.status = ListStatus.driverCanceled
        ride.cancelReason = r.form["reason"] ?: ""
        ride.finishedAt = now()
        if (fee > 0) charge(r.driver, -fee, null, ride)
        return ok(0)
    }

    private fun toOpenRide(r: Request): Reply {
        val ride = ownRide(r, r.jsonField("rideId").asLong)
        if (ride == null || ride.isCancelled || ride.rideType != RideKind.twoPointRide || ride.step != Step.passengerOnBoard)
            return ok(CANNOT_CONVERT, "message" to "Ride cannot be converted")
        ride.rideType = RideKind.openRide
        ride.price = null // metered from now on, priced when completed
        return ok(0)
    }

    // ---- balance and dashboard ----------------------------------------------------------------

    private fun charge(d: Driver, amount: Double, operation: String?, ride: Ride?) {
        d.balance += amount
        data.payments.add(PaymentEntry(d.id, amount, now(), operation, ride?.pickupAddress ?: "",
            ride?.destAddress ?: "", ride?.bookingKey ?: "", d.balance))
    }

    private fun recipientInfo(r: Request): Reply {
        val to = data.driverByPhone(r.param)?.takeIf { it.id != r.driver.id } ?: return ok(RECIPIENT_NOT_FOUND)
        return ok(0, "full_name" to to.fullName, "image_url" to to.imageUrl, "id" to to.id)
    }

    /** The recipient's phone travels in "recipient_email"; the sender must stay at or above the minimum balance. */
    private fun transfer(r: Request): Reply {
        val amount = r.jsonField("balance_amount").asDouble
        val to = data.driverByPhone(r.jsonField("recipient_email").asString)?.takeIf { it.id != r.driver.id }
            ?: return ok(RECIPIENT_NOT_FOUND)
        if (amount <= 0) return ok(INVALID)
        if (r.driver.balance - amount < r.driver.minimumBalance) return ok(TRANSFER_INSUFFICIENT)
        charge(r.driver, -amount, null, null)
        charge(to, amount, null, null)
        return ok(0)
    }

    private fun paymentsLog(r: Request): Reply = ok(0, "payments" to data.paymentsOf(r.driver.id).sortedByDescending { it.date })

    private fun dashboard(r: Request): Reply {
        val d = r.driver
        val mine = data.rides.filter { it.driverId == d.id }
        val thisMonth = YearMonth.now()
        fun inMonth(ride: Ride) =
            YearMonth.from(Instant.ofEpochMilli(ride.finishedAt ?: ride.time).atZone(ZoneId.systemDefault())) == thisMonth
        val completed = mine.filter { it.status == ListStatus.completed }
        val cancelled = mine.filter { it.status == ListStatus.driverCanceled }
        val cancelledOnTheWay = cancelled.filter { it.cancelledAtStep == Step.onTheWay || it.cancelledAtStep == Step.arrivedAtPickup }
        return ok(0, "data_dto" to mapOf(
            "vehicle" to d.vehicle, "model" to d.model, "plate_no" to d.plate, "license_number" to d.licenseNumber,
            "balance" to d.balance, "currency" to d.currency,
            "total_rides_num" to mine.count { it.status != ListStatus.notAccepted && it.status != ListStatus.driverRejected },
            "completed_rides_num" to completed.size, "cancelled_rides_num" to mine.count { it.isCancelled },
            "profile_group" to d.profileGroup, "minimum_balance" to d.minimumBalance,
            "completed_rides_current_month_num" to completed.count { inMonth(it) },
            "cancelled_rides_current_month_num" to cancelled.count { inMonth(it) },
            "cancelled_after_on_the_way_num" to cancelledOnTheWay.size,
            "cancelled_after_on_the_way_current_month_num" to cancelledOnTheWay.count { inMonth(it) }
        ))
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2)
        val sinLng = Math.sin(Math.toRadians(lng2 - lng1) / 2)
        val a = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLng * sinLng
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    companion object {
        const val DEFAULT_DATA_FILE = "stubs/server/sample-data.json"
        /** JSON key of the driver object in the login reply (LoginResponse's driverDto). */
        const val LOGIN_DRIVER_KEY = "driver"
        /** Invalid request (unknown/foreign ride, bad field); the app's processors map 11 to invalidRequest. */
        const val INVALID = 11
        const val TOKEN_OUTDATED_VERSION = 1
        const val VERSION_OUTDATED_SKIP = 1
        const val VERSION_OUTDATED_NO_SKIP = 2
        const val STATUS_OUTDATED = 1
        const val STATUS_WAIT = 2
        const val ACCEPT_UNAVAILABLE = 1
        const val CANNOT_CONVERT = 1
        const val RECIPIENT_NOT_FOUND = 2
        const val TRANSFER_INSUFFICIENT = 5
    }
}

package net.belbelio.letsgo.mishwar.driver.commons

import android.util.Base64

import com.google.android.gms.maps.model.LatLng

import java.io.IOException

import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.GetCarTypesResponseDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.SwitchToOpenRideRequestDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.SwitchToOpenRideResponseDto
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse
import net.belbelio.letsgo.mishwar.driver.network.BasicResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.SimpleResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.dto.CancellationFeesResponse
import net.belbelio.letsgo.mishwar.driver.network.dto.PaymentMetaResponse
import net.belbelio.letsgo.mishwar.driver.network.oauth.TokenResponse
import net.belbelio.letsgo.mishwar.driver.network.oauth.TokenResponseProcessor
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DashboardDataDto
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DashboardDataProcessor
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DriverPaymentInfo
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.PaymentDataProcessor
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.PaymentInfoDto
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.RecipientInfoDto
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.RecipientInfoProcessor
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.TransferBalanceRequest
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog.PaymentLogDto
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog.PaymentLogProcessor
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginInteractor
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginResponseProcessor
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsInteractor
import net.belbelio.letsgo.mishwar.driver.ui.map.RideBalanceUpdateCallback
import net.belbelio.letsgo.mishwar.driver.ui.map.balance.BalanceResponse
import net.belbelio.letsgo.mishwar.driver.ui.map.balance.DriverBalanceProcessor
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.CompleteRideDetails
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.RideBalanceResponseProcessor
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.RideStatusResponseProcessor
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.StatusRequestDetails
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.PreviousRidesInteractor
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.RidesListResponse
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.RidesListResponseProcessor

import retrofit2.Call
import retrofit2.Response

/**
 * Helper class for sending http requests to the server.
 */
class ServerCaller {

    /**
     * Sent, together with the secret below, in the Basic header used to refresh the access token;
     * both must match a client registered on the server.
     */
    private val CLIENT_ID = "YOUR_CLIENT_ID"    //OAuth2.0 client id.
    /**
     * Joined to the client id as "id:secret" before Base64 encoding, so it must not contain a
     * colon or the server will split it in the wrong place.
     */
    private val SECRET_CODE = "YOUR_CLIENT_SECRET"    //OAuth2.0 secret code.

    /**Authenticates user and gets the access token.
     * @param email email provided by the user.
     * @param password: user provided password.
     */
    fun getToken(email: String, password: String, loginInteractor: LoginInteractor, versionCode: Int)
            = service().token(authBasicHeader(email, password), versionCode).enqueue(TokenResponseProcessor(loginInteractor))

    /**Sends firebase registration token and "Bearer"+access token to log the user in.
     * @param fcmToken Firebase messaging registration token.
     * @param loginInteractor interactor for user Login actions.*/
    fun login(fcmToken: String, loginInteractor: LoginInteractor)
            = service().login("Bearer " + Global.persistence.accessToken, fcmToken).enqueue(LoginResponseProcessor(loginInteractor))

    /**Synchronously refreshes the OAuth access token.**/
    @Throws(IOException::class, RuntimeException::class)
    fun updateAccessTokenSync(): Response<TokenResponse>? = service().refresh(oAuthBasicHeader(), Global.persistence.refreshToken, "refresh_token").execute()

    /**Notifies server that driver started accepting requests.
     * @param fcmToken Firebase messaging registration token for this.
     * @param latLng current driver coordinates to be sent to server.
     * @param carTypeId type of the car.
     * @param requestId id of the related ride request.
     * @param successCallBack is executed only on success.**/
    fun setActive(fcmToken: String, latLng: LatLng, carTypeId: Int, requestId: Long, successCallBack: () -> Unit, networkInteractor: NetworkInteractor) =
            service().active(true, latLng.latitude, latLng.longitude, carTypeId, requestId, fcmToken).enqueue(SimpleResponseProcessor(successCallBack, networkInteractor))

    /**Notifies server that driver stopped accepting requests.
     * @param successCallBack is executed only on success.
     * @param fcmToken Firebase messaging registration token for this.**/
    fun disableActive(fcmToken: String, successCallBack: () -> Unit, networkInteractor: NetworkInteractor) {
        // Deactivation sends zero coordinates, car type -1 and request id -1 because the active
        // endpoint takes the same fields whether turning on or off.
        val latLng = LatLng(0.0, 0.0)
        service().active(false, latLng.latitude, latLng.longitude, CarTypeDto.Inactive.id, -1, fcmToken).enqueue(SimpleResponseProcessor(successCallBack, networkInteractor))
    }


    /**Accepts a ride with the given ride id.
     * @param rideId to be accepted.*/
    suspend fun acceptRide(rideId: Long) = executeCall(service().acceptRide(rideId, true))

    /**Rejects a ride with the given ride id.
     * @param rideId to be rejected.*/
    suspend fun rejectRide(rideId: Long) = executeCall(service().acceptRide(rideId, false))

    /**Rejects a ride with the given ride id.
     * @param rideId to be rejected.
     * @param successCallBack is executed only on success.*/
    fun rejectRide(rideId: Long, successCallBack: () -> Unit, networkInteractor: NetworkInteractor) = service().acceptRide(rideId, false).enqueueSimpleProcessor(successCallBack, networkInteractor)


    /**Notifies the server of a change in trip status.
     * @param statusRequestDetails objects holding the request status update details.
     * @param status**/
    fun updateRideDetails(statusRequestDetails: StatusRequestDetails, status: RideStatus, mapsInteractor: MapsInteractor)
            = service().updateRideStatus(statusRequestDetails).enqueue(RideStatusResponseProcessor(mapsInteractor, status))


    /**Notifies the server that a ride was completed.
     * @param completeRideDetails objects holding the ride completion details.
     * @param status**/
    fun updateRideBalance(completeRideDetails: CompleteRideDetails,
                          status: RideStatus,
                          networkInteractor: NetworkInteractor,
                          callback: RideBalanceUpdateCallback)
            = service().completeRide(completeRideDetails)
            .enqueue(RideBalanceResponseProcessor(networkInteractor, callback, status))


    /**Cancels a ride with the given ride id.
     * @param reason for cancelling the ride.
     * @param rideId of the ride to be cancelled.
     * @param successCallBack is executed only on success.**/
    fun cancelRide(reason: String, rideId: Long, successCallBack: () -> Unit, networkInteractor: NetworkInteractor)
            = service().cancelRide(rideId, reason).enqueueSimpleProcessor(successCallBack, networkInteractor)


    /**Loads the rides previously made by the driver.
     * @param interactor that processes the returned list of fetched rides.*/
    fun getPreviousRides(interactor: PreviousRidesInteractor)
            = service().getRidesList(true).enqueue(RidesListResponseProcessor(interactor))


    /**Loads any ongoing rides for this driver.
     * @param interactor that processes the returned ride.*/
    fun getOngoingRides(interactor: PreviousRidesInteractor)
            = service().getRidesList(false).enqueue(RidesListResponseProcessor(interactor))


    /**@param successCallBack will be executed on successful response.**/
    private fun Call<BasicResponse>.enqueueSimpleProcessor(successCallBack: () -> Unit, networkInteractor: NetworkInteractor)
            = this.enqueue(SimpleResponseProcessor(successCallBack, networkInteractor))


    /**Allows loading of dashboard data.
     * @param onDataLoaded receives data upon successful load.
     * @param interactor handles loading indicator.**/
    fun loadDashboardData(onDataLoaded: (dashboardData: DashboardDataDto) -> Unit, interactor: NetworkInteractor)
            = service().getDashboardData().enqueue(DashboardDataProcessor(onDataLoaded, interactor))


    /**@param driverPaymentInfo  the user's preference regarding the payment method.
     * @param onPaymentDataLoaded operation performed on returned PaymentInfo**/
    fun loadPaymentData(driverPaymentInfo: DriverPaymentInfo, onPaymentDataLoaded: (paymentInfo: PaymentInfoDto) -> Unit, interactor: NetworkInteractor)
            = service().getPaymentInfo(driverPaymentInfo).enqueue(PaymentDataProcessor(onPaymentDataLoaded, interactor))


    /**
     * Passes an empty success callback, so only the interactor reacts to the response; nothing
     * runs on success.
     */
    fun updateFcmToken(token: String, networkInteractor: NetworkInteractor) =
            service().updateFcmToken(token).enqueueSimpleProcessor({}, networkInteractor)

    /**Allows driver to transfer credit to another driver.
     * @param onSuccessCheck executed with the response body on a successful response.
     * @param onFailure executed if the request fails.**/
    fun transferDriverBalance(transferBalanceRequest: TransferBalanceRequest,
                              onSuccessCheck: (basicResponse: BasicResponse) -> Unit,
                              onFailure: () -> Unit,
                              networkInteractor: NetworkInteractor)
            = service().transferBalance(transferBalanceRequest).enqueue(BasicResponseProcessor(onSuccessCheck, onFailure, networkInteractor))

    /**Fires an asynchronous request to get transfer information for the driver with the given
     * phone number.
     * @param phoneNumber of the driver to whom the transfer is to be made.
     * @param onSuccessCheck executed if server responded with successful response code.
     * @param onDriverNotFound executed if the recipient driver isn't found.**/
    fun getRecipientInfo(phoneNumber: String,
                         onSuccessCheck: (recipientInfoDto: RecipientInfoDto) -> Unit,
                         onDriverNotFound: () -> Unit, networkInteractor: NetworkInteractor)
            = service().getRecipientInfo(phoneNumber).enqueue(RecipientInfoProcessor(onSuccessCheck, onDriverNotFound, networkInteractor))


    /**Allows access to log of driver payment operations.
     * @param networkInteractor handles loading indicator.**/
    fun getPaymentLog(onPaymentLogLoaded: (paymentLog: List<PaymentLogDto>) -> Unit, networkInteractor: NetworkInteractor)
            = service().getPaymentLog().enqueue(PaymentLogProcessor(onPaymentLogLoaded, networkInteractor))


    /**Fetches driver's balance.
     * @param networkInteractor used to handle progress UI.**/
    fun getDriverBalance(onBalanceLoaded: (balanceResponse: BalanceResponse) -> Unit, networkInteractor: NetworkInteractor) = service().getDriverBalance()
            .enqueue(DriverBalanceProcessor(onBalanceLoaded, networkInteractor))




    /**
     * Checks for whether we're using the latest version of the application running or not.
     *
     * @param versionCode of the app running.*/
    suspend fun checkVersionCode(versionCode: Int) = executeCall(service().checkVersionCode(versionCode))

    /**Gets the cancellation fees for a ride requests.*/
    suspend fun getCancellationFees(rideId: String) = executeCall(service().getCancellationFees(rideId))

    /**@return the ongoing rides for this driver.*/
    suspend fun getOngoingRidesSynchronously() = executeCall(service().getRidesList(false))

    /**@return the payment meta data.*/
    suspend fun getPaymentMeta() = executeCall(service().getPaymentMeta())

    /**
     * Attempts to convert a ride request from hail to open.
     * @param request holding the necessary data for request.
     * @return response of the server to act upon.*/
    suspend fun convertToOpenRide(request: SwitchToOpenRideRequestDto)
            = executeCall(service().convertToOpenRide(request))


    /** Fetches list of possible car types.**/
    suspend fun getCarTypes() = executeCall(service().getCarTypes())


    /**Wraps executing the call and processing the response to get back appropriate value by throwing exceptions if necessary.
     * @param call to be executed.
     * @return desired body of response or throws an exception.*/
    suspend internal fun <T> executeCall(call: Call<T>?): T where T : BasicResponse {
        // A null call is reported as a connection error, so callers handle it like a failed
        // network request.
        if (call == null)
            throw ConnectionErrorException()
        // Runs the request synchronously on the calling thread. The suspend modifier does not move
        // it off that thread, so callers must already be on a background dispatcher.
        try {
            val response = call.execute()

            // A null response falls through to the else branch and throws an unknown error.
            when (response?.code()) {
                in 200..299 -> return response.body() ?: throw UnknownErrorException()
                // Unauthorized is kept separate so callers can react to an expired or refused
                // token differently from other failures.
                401 -> throw UnauthorizedException()
                // A bad request becomes InvalidRequestException, the only other status with its
                // own exception type.
                400 -> throw InvalidRequestException()
                // Server errors are grouped with all unlisted codes as unknown errors.
                500 -> throw UnknownErrorException()    //Internal server error.
                // Listed only for clarity; it yields the same exception as the else branch.
                405 -> throw UnknownErrorException()    //MethodNotAllowed exception.
                else -> throw UnknownErrorException()
            }
        } catch (exception: IOException) {
            // Any IOException raised while executing, such as a timeout or no network, becomes a
            // ConnectionErrorException. Exceptions thrown inside the try are not IOExceptions, so
            // they pass through unchanged.
            throw ConnectionErrorException()
        }
    }


    /**
     * NO_WRAP keeps the Base64 on one line; a line break would corrupt the header. For example
     * "a:b" encodes to "YTpi", giving "Basic YTpi".
     */
    private fun oAuthBasicHeader() = "Basic " + Base64.encodeToString("$CLIENT_ID:$SECRET_CODE".toByteArray(), Base64.NO_WRAP)

    /**
     * An email or password containing a colon makes the "user:password" split ambiguous, because
     * the server splits on the first colon.
     */
    private fun authBasicHeader(email: String, password: String) = "Basic " + Base64.encodeToString("$email:$password".toByteArray(), Base64.NO_WRAP)

    /**
     * Every request gets its client from RetrofitServer at call time rather than holding one in
     * this class.
     */
    private fun service() = RetrofitServer.client
}

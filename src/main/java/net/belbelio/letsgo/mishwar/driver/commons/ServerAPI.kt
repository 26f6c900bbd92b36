/*
 * Declares the driver app's HTTP endpoints as Retrofit calls. Each method returns a Call that the
 * caller must execute or enqueue. Form methods send @Field values as a URL-encoded body. JSON
 * methods send their @Body object through the Gson converter that RetrofitServer registers.
 * Relative paths resolve against the stored base URL.
 */
package net.belbelio.letsgo.mishwar.driver.commons

import net.belbelio.letsgo.mishwar.driver.commons.dto.GetCarTypesResponseDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.SwitchToOpenRideRequestDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.SwitchToOpenRideResponseDto
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse
import net.belbelio.letsgo.mishwar.driver.network.dto.CancellationFeesResponse
import net.belbelio.letsgo.mishwar.driver.network.dto.PaymentMetaResponse
import net.belbelio.letsgo.mishwar.driver.network.oauth.TokenResponse
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DashboardResponse
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DriverPaymentInfo
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.PaymentInfoDto
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.RecipientInfoDto
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.TransferBalanceRequest
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog.PaymentLogResponse
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginResponse
import net.belbelio.letsgo.mishwar.driver.ui.map.balance.BalanceResponse
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.CompleteRideDetails
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.RideStatusResponse
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.StatusRequestDetails
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.RidesListResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The token and refresh methods pass the Authorization header explicitly instead of relying on an
 * interceptor. Login does the same.
 */
interface ServerAPI {

    //forms-----------------------------------------------------------------------------------------

    @POST("oauth/token/driver")
    @FormUrlEncoded
    fun token(
        @Header("Authorization") authorization: String,
        @Field("version_code") versionCode: Int
    ): Call<TokenResponse>

    /**
     * Uses the same path as token. The server is told which flow to run by the refresh_token and
     * grant_type fields rather than by version_code.
     */
    @POST("oauth/token/driver")
    @FormUrlEncoded
    fun refresh(
        @Header("Authorization") authorization: String,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String
    ): Call<TokenResponse>

    /**
     * Sends the device's FCM token together with the explicit Authorization header.
     */
    @POST("api/driver/v1/login")
    @FormUrlEncoded
    fun login(
        @Header("Authorization") authorization: String,
        @Field("fcm_token") fcmToken: String
    ): Call<LoginResponse>

    /**
     * Reports the driver's availability along with the current coordinates, car type, request id
     * and FCM token, all in one form post.
     */
    @POST("api/driver/v2/active")
    @FormUrlEncoded
    fun active(
        @Field("is_active") isActive: Boolean,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double,
        @Field("car_type_id") carTypeId: Int,
        @Field("request_id") requestId: Long,
        @Field("fcm_token") fcmToken:String
    ): Call<BasicResponse>

    /**
     * Retrofit inserts the ride id into the path; the cancellation reason goes in the form body.
     */
    @POST("api/driver/v1/cancel/{id}")
    @FormUrlEncoded
    fun cancelRide(@Path("id") rideId: Long, @Field("reason") reason: String): Call<BasicResponse>

    @POST("api/driver/v1/rides_list")
    @FormUrlEncoded
    fun getRidesList(@Field("get_previous") getPrevious: Boolean): Call<RidesListResponse>

    @POST("api/driver/v1/update_fcm_token")
    @FormUrlEncoded
    fun updateFcmToken(@Field("fcm_token") fcmToken: String): Call<BasicResponse>

    @POST("api/driver/v1/accept")
    @FormUrlEncoded
    fun acceptRide(
        @Field("ride_id") rideId: Long,
        @Field("accepted") accepted: Boolean
    ): Call<BasicResponse>


    //Jsons-----------------------------------------------------------------------------------------

    @GET("api/public/driver/v1/version")
    fun checkVersionCode(@Query("version_code") versionCode: Int): Call<BasicResponse>


    /**
     * The leading slash makes Retrofit resolve this path from the host root. Any path segment in
     * the base URL is dropped, unlike the relative paths elsewhere.
     */
    @POST("/api/driver/v1/car_types/get")
    fun getCarTypes(): Call<GetCarTypesResponseDto>

    /**
     * The status details are serialized to a JSON body by Gson.
     */
    @POST("api/driver/v1/ride_status")
    fun updateRideStatus(@Body statusRequestDetails: StatusRequestDetails): Call<RideStatusResponse>

    @POST("api/driver/v1/ride_complete")
    fun completeRide(
        @Body completeRideDetails: CompleteRideDetails
    ): Call<RideStatusResponse>

    /**
     * The ride id is passed here as a String, whereas cancelRide takes it as a Long.
     */
    @GET("api/driver/v1/cancellation_fees/{rideId}")
    fun getCancellationFees(@Path("rideId") rideId: String): Call<CancellationFeesResponse>

    @POST("api/driver/v1/dashboard_info")
    fun getDashboardData(): Call<DashboardResponse>

    /**
     * This is an absolute URL, so Retrofit ignores the configured base URL for this call. It still
     * runs on the same OkHttp client.
     */
    @POST("https://payments.example/driverPay")
    fun getPaymentInfo(@Body driverPaymentInfo: DriverPaymentInfo): Call<PaymentInfoDto>

    @GET("api/driver/v1/payments_log")
    fun getPaymentLog(): Call<PaymentLogResponse>


    @POST("api/driver/v1/two_point_to_open")
    fun convertToOpenRide(@Body dto: SwitchToOpenRideRequestDto): Call<SwitchToOpenRideResponseDto>

    @POST("api/driver/v1/transfer_balance")
    fun transferBalance(@Body transferBalanceRequest: TransferBalanceRequest): Call<BasicResponse>

    /**
     * Retrofit percent-encodes the phone number before placing it in the path.
     */
    @GET("api/driver/v1/recipient_info/{phone}")
    fun getRecipientInfo(@Path("phone") phoneNumber: String): Call<RecipientInfoDto>

    @GET("api/driver/v1/balance")
    fun getDriverBalance(): Call<BalanceResponse>

    /**
     * Like getCarTypes, the leading slash resolves this path from the host root.
     */
    @GET("/api/driver/v1/payment_meta/get")
    fun getPaymentMeta(): Call<PaymentMetaResponse>
}

/*
 * Declares the Retrofit endpoints for a BYOS device. They cover registration, reading and updating
 * the device and its config, heartbeats, SMS submission, listing, deletion, enabling and
 * disabling, and creating, updating, deleting and re-verifying SIM cards. Every method is a
 * suspend function returning Response<T>, so a non-2xx status arrives as an unsuccessful Response
 * rather than an exception. Callers must therefore check isSuccessful before using the body, while
 * transport failures still throw. Paths have no leading slash, so Retrofit resolves them relative
 * to its base URL.
 */
package com.melretec.byos.data.api

import com.melretec.byos.data.api.models.ByosConfig
import com.melretec.byos.data.api.models.ByosDevice
import com.melretec.byos.data.api.models.DeviceRegistrationRequest
import com.melretec.byos.data.api.models.DeviceRegistrationResponse
import com.melretec.byos.data.api.models.HeartbeatRequest
import com.melretec.byos.data.api.models.HeartbeatResponse
import com.melretec.byos.data.api.models.MessageSubmissionResponse
import com.melretec.byos.data.api.models.SimCardRequest
import com.melretec.byos.data.api.models.SimCardResponse
import com.melretec.byos.data.api.models.SmsSubmission
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ByosApiService {
    
    /**
     * Register a new BYOS device with the server.
     */
    @POST("api/byos/devices")
    suspend fun registerDevice(
        @Body request: DeviceRegistrationRequest
    ): Response<DeviceRegistrationResponse>

    @GET("api/byos/devices/{id}")
    suspend fun getDevice(
        @Path("id") id: Int
    ): Response<ByosDevice>

    @GET("api/byos/devices/{id}/config")
    suspend fun getDeviceConfig(
        @Path("id") id: Int
    ): Response<ByosConfig>

    /**
     * The body is a flat string map sent as a JSON object, so only string-valued fields can be
     * updated through this call.
     */
    @PUT("api/byos/devices/{id}")
    suspend fun updateDevice(
        @Path("id") id: Int,
        @Body updates: Map<String, String>
    ): Response<ByosDevice>

    @POST("api/byos/devices/{id}/heartbeat")
    suspend fun sendHeartbeat(
        @Path("id") id: Int,
        @Body request: HeartbeatRequest
    ): Response<HeartbeatResponse>

    @POST("api/byos/devices/{id}/messages")
    suspend fun submitMessage(
        @Path("id") id: Int,
        @Body message: SmsSubmission
    ): Response<MessageSubmissionResponse>

    @GET("api/byos/devices")
    suspend fun listDevices(): Response<List<ByosDevice>>

    /**
     * With Response<Unit> the body is ignored, so only the status code reports the outcome.
     */
    @DELETE("api/byos/devices/{id}")
    suspend fun deleteDevice(@Path("id") id: Int): Response<Unit>

    @POST("api/byos/devices/{id}/enable")
    suspend fun enableDevice(@Path("id") id: Int): Response<ByosDevice>

    @POST("api/byos/devices/{id}/disable")
    suspend fun disableDevice(@Path("id") id: Int): Response<ByosDevice>

    @POST("api/byos/devices/{id}/sim-cards")
    suspend fun registerSimCard(
        @Path("id") deviceId: Int,
        @Body request: SimCardRequest
    ): Response<SimCardResponse>

    @PUT("api/byos/devices/{deviceId}/sim-cards/{simCardId}")
    suspend fun updateSimCard(
        @Path("deviceId") deviceId: Int,
        @Path("simCardId") simCardId: Int,
        @Body request: SimCardRequest
    ): Response<SimCardResponse>

    @DELETE("api/byos/devices/{deviceId}/sim-cards/{simCardId}")
    suspend fun deleteSimCard(
        @Path("deviceId") deviceId: Int,
        @Path("simCardId") simCardId: Int
    ): Response<Unit>

    /**
     * countryHint goes into the URL as the country_hint query parameter, and the call sends no
     * request body.
     */
    @POST("api/byos/devices/{deviceId}/sim-cards/{simCardId}/reverify")
    suspend fun reverifySimCard(
        @Path("deviceId") deviceId: Int,
        @Path("simCardId") simCardId: Int,
        @Query("country_hint") countryHint: String
    ): Response<SimCardResponse>
}

package com.zenvivex.patephone.di.module

import android.content.Context
import android.text.TextUtils
import com.zenvivex.patephone.BuildConfig
import com.zenvivex.patephone.helpers.BillingManager
import com.zenvivex.patephone.helpers.Utils
import com.zenvivex.patephone.model.BaseResponse
import com.zenvivex.patephone.model.CodeResponse
import com.zenvivex.patephone.model.UserSessionManager
import com.zenvivex.patephone.infrastructure.api.ApiService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Lazy
import dagger.Module
import dagger.Provides
import f.c0
import f.d0
import f.u
import f.x
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import retrofit2.r

@Module
class NetworkModule {
    val authTokenHeader = "X-AUTH-TOKEN"
    val clientIdHeader = "X-CLIENT-IDENTIFIER"
    val appsflyerHeader = "X-APPSFLYER-UID"
    val userAgentHeader = "User-Agent"
    val featuresHeader = "X-FEATURES"
    val featuresList = "F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH"
    val adTokenHeader = "X-AD-TOKEN"
    val deviceIdHeader = "X-DEVICE-ID"

    /**
     * Milliseconds; connect, read and write each get 5000 ms unless a request overrides them.
     */
    private val timeoutMillis = 5000
    /**
     * Values under these keys override the default per request; a non-numeric value makes
     * Integer.valueOf throw NumberFormatException and the call fails.
     */
    private val connectTimeoutKey = "CONNECT_TIMEOUT"
    private val readTimeoutKey = "READ_TIMEOUT"
    private val writeTimeoutKey = "WRITE_TIMEOUT"

    @Provides
    @Singleton
    fun provideGson(): Gson {
        return GsonBuilder().create()
    }

    @Singleton
    @Provides
    fun provideRetrofit(builder: r.b_2): r {
        return builder.a(BuildConfig.API_ENDPOINT).a()
    }

    @Provides
    @Singleton
    fun provideRetrofitBuilder(
        converterFactory: retrofit2.f_2.a_2,
        client: x
    ): r.b_2 {
        return r.b_2()
            .a(retrofit2.adapter.rxjava2.g_2.a())
            .a(converterFactory)
            .a(client)
    }

    /**
     * ApiService is taken lazily because it is built from the client returned here; a direct
     * parameter would form a dependency cycle.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        context: Context,
        apiService: Lazy<ApiService>
    ): x {
        // Captured once; the interceptors read token, subscription state and session key from it
        // on every request.
        val sessionManager = UserSessionManager.getInstance()

        val logging = f.i0.a_2()
        logging.a(f.i0.a_2.a_3.HEADERS)
        // bodies and headers such as the auth token are logged in debug builds only
        logging.a(if (BuildConfig.DEBUG) f.i0.a_2.a_3.BODY else f.i0.a_2.a_3.NONE)

        val builder = x.b_2()
        builder.a(u { chain ->
            val original = chain.e()

            val requestBuilder = original.f()
            requestBuilder.b(clientIdHeader, "CLIENT_IDENTIFIER_PLACEHOLDER")
            requestBuilder.b(appsflyerHeader, Utils.deviceName)
            requestBuilder.b(userAgentHeader, Utils.userAgent)
            requestBuilder.b(featuresHeader, featuresList)

            val token = sessionManager.token
            // A null or empty token adds no auth header, so requests still go out anonymously.
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.b(authTokenHeader, token)
            }

            // The ad token is attached only while no subscription is active.
            if (!sessionManager.isSubscriptionActive) {
                val sessionKey = sessionManager.sessionKey
                if (!TextUtils.isEmpty(sessionKey)) {
                    requestBuilder.b(adTokenHeader, sessionKey!!)
                }
            }

            if (Utils.sessionToken != null) {
                requestBuilder.b(deviceIdHeader, Utils.sessionToken)
            }

            // Online, cached responses up to 60 seconds old may be used; offline, only cached
            // ones, accepted up to 14 days stale.
            if (Utils.isNetworkAvailable(false, null)) {
                val maxAge = 60 // read from cache for 1 minute
                requestBuilder.b(
                    "Cache-Control",
                    "public, max-age=$maxAge"
                )
            } else {
                // 60 * 60 * 24 * 14 = 1,209,600 seconds.
                val maxStale = 60 * 60 * 24 * 14
                requestBuilder.b(
                    "Cache-Control",
                    "public, only-if-cached, max-stale=$maxStale"
                )
            }

            var connect = timeoutMillis
            var read = timeoutMillis
            var write = timeoutMillis
            val connectNew = original.a(connectTimeoutKey)
            val readNew = original.a(readTimeoutKey)
            val writeNew = original.a(writeTimeoutKey)

            if (!TextUtils.isEmpty(connectNew)) {
                connect = Integer.valueOf(connectNew!!)
            }

            if (!TextUtils.isEmpty(readNew)) {
                read = Integer.valueOf(readNew!!)
            }

            if (!TextUtils.isEmpty(writeNew)) {
                write = Integer.valueOf(writeNew!!)
            }

            // The override keys are removed so they are not sent to the server.
            requestBuilder.a(connectTimeoutKey)
            requestBuilder.a(readTimeoutKey)
            requestBuilder.a(writeTimeoutKey)

            val request = requestBuilder.a()

            chain.b(connect, TimeUnit.MILLISECONDS)
                .c(read, TimeUnit.MILLISECONDS)
                .a(write, TimeUnit.MILLISECONDS)
                .a(request)
        })

        val interceptor = u { chain ->
            val request = chain.e()

            val originalResponse: c0 = try {
                chain.a(request)
            } catch (e: IOException) {
                throw e
            }
            if (originalResponse.J()) {
                val responseBody = originalResponse.d()
                if (responseBody != null) {
                    val responseJson = responseBody.H()
                    if (!TextUtils.isEmpty(responseJson)) {
                        // Any body carrying a non-empty adToken replaces the stored session key,
                        // keeping it current without a separate call.
                        val baseResponse = Gson().fromJson(responseJson, BaseResponse::class.java)
                        if (baseResponse != null) {
                            val adToken = baseResponse.adToken
                            if (!TextUtils.isEmpty(adToken)) {
                                sessionManager.setSessionKey(adToken)
                            }
                        }
                    }

                    // the body was consumed above, so the response gets a new one with the same content
                    responseBody.close()
                    return@u originalResponse.M().a(
                        d0.a(
                            responseBody.z(),
                            responseJson
                        )
                    )
                        .a()
                }
            } else if (originalResponse.A() == 400) {
                val token = sessionManager.token

                // Throws if this response has no body.
                val responseBody = originalResponse.d()!!
                val responseJson = responseBody.H()
                val baseResponse = Gson().fromJson(responseJson, CodeResponse::class.java)

                val oldAdToken = sessionManager.sessionKey
                // Logged-in user whose account is gone: log out, query purchases again, then retry
                // the request.
                if (!TextUtils.isEmpty(token) && baseResponse != null && "account_not_found" == baseResponse.code) {
                    sessionManager.logout()

                    BillingManager.getInstance().queryPurchases(context, null)
                    originalResponse.d()?.close()

                    val newRequest = request.f().a()
                    return@u chain.a(newRequest)
                } else if (!TextUtils.isEmpty(token) && TextUtils.isEmpty(oldAdToken)) {
                    val genTokenResponse = apiService
                        .get()
                        .adToken
                        .k()
                        .a()
                    // If the fetch fails, the empty old key stays and the error response is
                    // returned instead.
                    var adToken = oldAdToken
                    if (genTokenResponse != null && genTokenResponse.isSuccess) {
                        adToken = genTokenResponse.adToken
                    }

                    if (!TextUtils.isEmpty(adToken)) {
                        sessionManager.setSessionKey(adToken)

                        // run the failed request again with the new ad token
                        originalResponse.d()?.close()

                        val newRequest = request.f().a()
                        return@u chain.a(newRequest)
                    }
                }

                // the error body was consumed above, so the response gets a new one with the same content
                return@u originalResponse.M().a(d0.a(responseBody.z(), responseJson)).a()
            } else {
                // only takes and releases the module's lock
                synchronized(this@NetworkModule) {
                }
            }

            originalResponse
        }

        // Added in this order: header setup, response handling, then logging.
        builder.a(interceptor)
        builder.a(logging)

        return builder.a()
    }

    @Provides
    @Singleton
    fun provideConverterFactory(gson: Gson): retrofit2.f_2.a_2 {
        return retrofit2.u.a.a_2.a(gson)
    }
}

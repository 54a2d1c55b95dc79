/*
 * Builds the singleton HTTP stack: Gson, a Gson converter, an OkHttp client with three
 * interceptors, a Retrofit builder and the Retrofit that becomes ApiService. A request passes
 * first through the response interceptor, then the header interceptor, which adds identity,
 * session, cache and timeout settings, then logging. The response interceptor reads JSON bodies to
 * store an ad token in the shared UserSessionManager and, on some 400 replies, logs out or fetches
 * an ad token and repeats the request once.
 */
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
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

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
     * Default for all three timeouts, in milliseconds, unless a request carries an override
     * header.
     */
    private val timeoutMillis = 5000
    /**
     * Override header names; the header interceptor reads them as milliseconds and strips them
     * before sending.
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
    fun provideRetrofit(builder: Retrofit.Builder): Retrofit {
        return builder.baseUrl(BuildConfig.API_ENDPOINT).build()
    }

    @Provides
    @Singleton
    fun provideRetrofitBuilder(
        converterFactory: Converter.Factory,
        client: OkHttpClient
    ): Retrofit.Builder {
        // The call adapter lets ApiService methods return RxJava 2 types such as the Observable
        // used by GenreRepository.
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(converterFactory)
            .client(client)
    }

    /**
     * ApiService comes from Retrofit, which needs this client, so a direct ApiService parameter
     * would form a cycle; Lazy defers creating it until the first get() inside the interceptor.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        context: Context,
        apiService: Lazy<ApiService>
    ): OkHttpClient {
        // Shared session state: the header interceptor reads token, subscription and session key
        // from it, and the response interceptor writes the ad token and logs out.
        val sessionManager = UserSessionManager.getInstance()

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        // bodies and headers such as the auth token are logged in debug builds only
        logging.setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)

        val builder = OkHttpClient.Builder()
        // Added after the response interceptor below, so a retried request is decorated again
        // with the token and ad key current at that moment.
        val headerInterceptor = Interceptor { chain ->
            val original = chain.request()

            // header() replaces any value already set under that name, so these values override
            // ones set by the caller.
            val requestBuilder = original.newBuilder()
            requestBuilder.header(clientIdHeader, "CLIENT_IDENTIFIER_PLACEHOLDER")
            requestBuilder.header(appsflyerHeader, Utils.appsFlyerUid)
            requestBuilder.header(userAgentHeader, Utils.userAgent)
            requestBuilder.header(featuresHeader, featuresList)

            val token = sessionManager.token
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.header(authTokenHeader, token)
            }

            // The ad token goes out only for users without an active subscription, and only when
            // one is stored.
            if (!sessionManager.isSubscriptionActive) {
                val sessionKey = sessionManager.sessionKey
                if (!TextUtils.isEmpty(sessionKey)) {
                    requestBuilder.header(adTokenHeader, sessionKey!!)
                }
            }

            if (Utils.sessionToken != null) {
                requestBuilder.header(deviceIdHeader, Utils.sessionToken)
            }

            // Online, a cached response up to 60 seconds old is allowed; offline, only cached data
            // is requested, accepting entries up to 1,209,600 seconds (14 days) stale.
            if (Utils.isNetworkAvailable(false, null)) {
                val maxAge = 60 // read from cache for 1 minute
                requestBuilder.header(
                    "Cache-Control",
                    "public, max-age=$maxAge"
                )
            } else {
                val maxStale = 60 * 60 * 24 * 14
                requestBuilder.header(
                    "Cache-Control",
                    "public, only-if-cached, max-stale=$maxStale"
                )
            }

            var connect = timeoutMillis
            var read = timeoutMillis
            var write = timeoutMillis
            // Example: a request sent with READ_TIMEOUT: 15000 gets a 15-second read timeout,
            // while connect and write stay at 5000 ms; a non-numeric value makes Integer.valueOf
            // throw NumberFormatException.
            val connectNew = original.header(connectTimeoutKey)
            val readNew = original.header(readTimeoutKey)
            val writeNew = original.header(writeTimeoutKey)

            if (!TextUtils.isEmpty(connectNew)) {
                connect = Integer.valueOf(connectNew!!)
            }

            if (!TextUtils.isEmpty(readNew)) {
                read = Integer.valueOf(readNew!!)
            }

            if (!TextUtils.isEmpty(writeNew)) {
                write = Integer.valueOf(writeNew!!)
            }

            // The override headers are internal settings, so they are removed before the request
            // reaches the server.
            requestBuilder.removeHeader(connectTimeoutKey)
            requestBuilder.removeHeader(readTimeoutKey)
            requestBuilder.removeHeader(writeTimeoutKey)

            val request = requestBuilder.build()

            // These timeouts apply to this chain only, so other requests keep the defaults.
            chain.withConnectTimeout(connect, TimeUnit.MILLISECONDS)
                .withReadTimeout(read, TimeUnit.MILLISECONDS)
                .withWriteTimeout(write, TimeUnit.MILLISECONDS)
                .proceed(request)
        }

        // Outermost interceptor: it gets the response after the logging and header interceptors
        // and may replace it or retry the request.
        val interceptor = Interceptor { chain ->
            val request = chain.request()

            val originalResponse: Response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                throw e
            }
            if (originalResponse.isSuccessful) {
                val responseBody = originalResponse.body()
                if (responseBody != null) {
                    val responseJson = responseBody.string()
                    if (!TextUtils.isEmpty(responseJson)) {
                        // Any successful JSON reply with a non-empty adToken updates the stored
                        // session key; malformed JSON makes Gson throw here.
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
                    return@Interceptor originalResponse.newBuilder().body(
                        ResponseBody.create(
                            responseBody.contentType(),
                            responseJson
                        )
                    )
                        .build()
                }
            } else if (originalResponse.code() == 400) {
                // Both retry branches below need a non-empty auth token; any other 400 falls
                // through to the rebuilt error response.
                val token = sessionManager.token

                val responseBody = originalResponse.body()!!
                val responseJson = responseBody.string()
                val baseResponse = Gson().fromJson(responseJson, CodeResponse::class.java)

                val oldAdToken = sessionManager.sessionKey
                // Example: a logged-in user gets 400 with code account_not_found; the session is
                // logged out, purchases are queried again and the request is repeated with the
                // session state logout left.
                if (!TextUtils.isEmpty(token) && baseResponse != null && "account_not_found" == baseResponse.code) {
                    sessionManager.logout()

                    BillingManager.getInstance().queryPurchases(context, null)
                    originalResponse.body()?.close()

                    // newBuilder().build() copies the original request; the retry's response is
                    // returned without being checked again here.
                    val newRequest = request.newBuilder().build()
                    return@Interceptor chain.proceed(newRequest)
                } else if (!TextUtils.isEmpty(token) && TextUtils.isEmpty(oldAdToken)) {
                    // Synchronous call on the current thread that passes through this same client
                    // and its interceptors.
                    val genTokenResponse = apiService
                        .get()
                        .adToken
                        .execute()
                        .body()
                    // An unsuccessful reply leaves adToken at the old empty value, so the check
                    // below skips the retry.
                    var adToken = oldAdToken
                    if (genTokenResponse != null && genTokenResponse.isSuccess) {
                        adToken = genTokenResponse.adToken
                    }

                    if (!TextUtils.isEmpty(adToken)) {
                        sessionManager.setSessionKey(adToken)

                        // run the failed request again with the new ad token
                        originalResponse.body()?.close()

                        val newRequest = request.newBuilder().build()
                        return@Interceptor chain.proceed(newRequest)
                    }
                }

                // the error body was consumed above, so the response gets a new one with the same content
                return@Interceptor originalResponse.newBuilder().body(ResponseBody.create(responseBody.contentType(), responseJson)).build()
            } else {
                // only takes and releases the module's lock
                synchronized(this@NetworkModule) {
                }
            }

            // Non-400 errors, and successful replies without a body, are passed back untouched.
            originalResponse
        }

        // Added in this order: response handling, header setup, then logging.
        builder.addInterceptor(interceptor)
        builder.addInterceptor(headerInterceptor)
        builder.addInterceptor(logging)

        return builder.build()
    }

    @Provides
    @Singleton
    fun provideConverterFactory(gson: Gson): Converter.Factory {
        return GsonConverterFactory.create(gson)
    }
}

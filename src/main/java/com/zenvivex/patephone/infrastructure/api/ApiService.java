/*
 * Declares the client API endpoints that ApiClient turns into a Retrofit service on its OkHttp
 * client, so every call passes through that client's header and response interceptors. Most
 * methods return a Call that the caller executes or enqueues; one returns an RxJava Observable.
 * Paths start with a slash, so Retrofit resolves them from the host root of the base URL and
 * ignores any path in it. Request bodies go through the Gson converter. The two nested classes
 * define the item shapes of the stats and purchase list bodies.
 */
package com.zenvivex.patephone.infrastructure.api;

import androidx.annotation.Keep;

import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.model.AccountResponse;
import com.zenvivex.patephone.model.AuthorResponse;
import com.zenvivex.patephone.model.AuthorsResponse;
import com.zenvivex.patephone.model.BannersResponse;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.BookResponse;
import com.zenvivex.patephone.model.BooksResponse;
import com.zenvivex.patephone.model.ChapterList;
import com.zenvivex.patephone.model.CollectionResponse;
import com.zenvivex.patephone.model.CollectionsResponse;
import com.zenvivex.patephone.model.EventListResponse;
import com.zenvivex.patephone.model.GenresResponse;
import com.zenvivex.patephone.model.PlaylistResponse;
import com.zenvivex.patephone.model.ProductProgress;
import com.zenvivex.patephone.model.ProfileResponse;
import com.zenvivex.patephone.model.ProgressListResponse;
import com.zenvivex.patephone.model.ProgressResponse;
import com.zenvivex.patephone.model.SalesResponse;
import com.zenvivex.patephone.model.SubscriptionResponse;
import com.zenvivex.patephone.model.SubscriptionsResponse;
import com.zenvivex.patephone.model.TitledEntity;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The id is a String here, while the other book and id endpoints take numbers; Retrofit
     * URL-encodes it into the path.
     */
    @GET("/client-api/books/{id}")
    Call<BookResponse> getBook(@Path("id") String id);

    @GET("/client-api/books/{id}/chapters")
    Call<ChapterList> getChapters(@Path("id") long book_id);

    /**
     * Also called by ApiClient while handling a 400 for a logged-in user with no stored ad key.
     */
    @GET("/client-api/ad/token")
    Call<BaseResponse> getAdToken();

    /**
     * The p and l query values here and on the other list endpoints are sent exactly as given; the
     * client does no paging of its own.
     */
    @GET("/client-api/books/editorschoice")
    Call<TitledEntity> getEditorsChoice(@Query("p") int position);

    @GET("/client-api/genres")
    Observable<GenresResponse> getGenres(@Query("p") int position, @Query("l") int limit);

    @GET("/client-api/collections/{id}")
    Call<CollectionResponse> getCollection(@Path("id") long collection_id);

    @GET("/client-api/books/{id}/recommendations")
    Call<BooksResponse> getBookRecommendations(@Path("id") long id, @Query("p") int position);

    @GET("/client-api/genres/{id}/subgenres")
    Call<GenresResponse> getSubgenres(@Path("id") long genre_id, @Query("p") int position, @Query("l") int limit);

    /**
     * Path placeholders are matched by name, not by order: product_id fills {id} and playlist
     * fills {playlist}. The comment string becomes the body through the Gson converter.
     */
    @POST("/client-api/playlist/{playlist}/add/{id}")
    Call<BaseResponse> addToPlaylist(@Path("id") int product_id, @Path("playlist") String playlist, @Body String playlistComment);

    @GET("/client-api/settings")
    Call<ProfileResponse> getSettings();

    @GET("/client-api/settings/progress/{id}")
    Call<ProgressResponse> getProgress(@Path("id") int product_id);

    @GET("/client-api/settings/progress/all")
    Call<ProgressListResponse> getAllProgress();

    /**
     * Sends the whole list in one request body, whereas updateProgress sends a single entry.
     */
    @POST("/client-api/settings/progress/multi")
    Call<BaseResponse> updateProgressBatch(@Body List<ProductProgress> product_progress);

    @POST("/client-api/settings/progress")
    Call<BaseResponse> updateProgress(@Body ProductProgress productProgress);

    @GET("/client-api/collections")
    Call<CollectionsResponse> getCollections(@Query("p") int position, @Query("l") int limit);

    @GET("/client-api/genres/{id}/banner")
    Call<BannersResponse> getGenreBanner(@Path("id") long genre_id);

    @GET("/client-api/newandworthy/banner")
    Call<BannersResponse> getNewAndWorthyBanner();

    @GET("/client-api/author/{id}/books")
    Call<BooksResponse> getAuthorBooks(@Path("id") long author_id, @Query("p") int position);

    @GET("/client-api/subscription/list")
    Call<SubscriptionsResponse> getSubscriptions();

    @GET("/client-api/subscription/status")
    Call<SubscriptionResponse> getSubscriptionStatus();

    @GET("/client-api/search/book")
    Call<BooksResponse> searchBooks(@Query("search_string") String substring);

    @GET("/client-api/search/book/prefix")
    Call<BooksResponse> searchBooksByPrefix(@Query("search_string") String substring);

    @GET("/client-api/search/author/prefix")
    Call<AuthorsResponse> searchAuthorsByPrefix(@Query("search_string") String substring);

    @GET("/client-api/search/reader/prefix")
    Call<AuthorsResponse> searchReadersByPrefix(@Query("search_string") String substring);

    @GET("/client-api/search/author")
    Call<AuthorsResponse> searchAuthors(@Query("search_string") String substring);

    @GET("/client-api/search/reader")
    Call<AuthorsResponse> searchReaders(@Query("search_string") String substring);

    @GET("/client-api/genres/{id}/books/chart/now")
    Call<BooksResponse> getChartBooks(@Path("id") long genre_id, @Query("p") int position, @Query("l") int limit);

    @GET("/client-api/author/{id}")
    Call<AuthorResponse> getAuthor(@Path("id") long author_id);

    @GET("/client-api/collections/{id}/books")
    Call<BooksResponse> getCollectionBooks(@Path("id") long collection_id, @Query("p") int position);

    @GET("/client-api/collections/recent")
    Call<CollectionsResponse> getRecentCollections();

    @GET("/client-api/genres/{id}/collections")
    Call<CollectionsResponse> getGenreCollections(@Path("id") long genre_id, @Query("p") int position, @Query("l") int limit);

    @GET("/client-api/sales/completed")
    Call<SalesResponse> getCompletedSales();

    /**
     * Each argument is a prebuilt MultipartBody.Part, so the caller sets the part names and
     * content types.
     */
    @Multipart
    @POST("/client-api/feedback/post")
    Call<BaseResponse> postFeedback(@Part MultipartBody.Part email, @Part MultipartBody.Part message, @Part MultipartBody.Part receipt, @Part MultipartBody.Part details);

    @GET("/client-api/firebase-contraflow/events")
    Call<EventListResponse> getFirebaseEvents();

    /**
     * latestEventDate is sent as the "position" query parameter, not in a body.
     */
    @POST("/client-api/firebase-contraflow/position")
    Call<BaseResponse> updateFirebasePosition(@Query("position") long latestEventDate);

    @GET("/client-api/playlist/{playlist}/products")
    Call<PlaylistResponse> getPlaylistProducts(@Path("playlist") String playlist);

    /**
     * A DELETE with no body, using the same path placeholders as addToPlaylist.
     */
    @DELETE("/client-api/playlist/{playlist}/remove/{id}")
    Call<BaseResponse> removeFromPlaylist(@Path("id") int product_id, @Path("playlist") String playlist);

    /**
     * Both bulk stats endpoints take the same StatsRecord list shape.
     */
    @POST("/client-api/stat/writeDuration/bulk")
    Call<BaseResponse> sendWriteDurations(@Body List<StatsRecord> listenDurations);

    @POST("/client-api/ad/stat/bulk")
    Call<BaseResponse> sendAdStats(@Body List<StatsRecord> adStats);

    /**
     * Form-encoded: the fields are sent URL-encoded as token, oldToken and version. Retrofit
     * leaves out a field whose value is null.
     */
    @FormUrlEncoded
    @POST("/client-api/device/register")
    Call<BaseResponse> registerDevice(@Field("token") String token, @Field("oldToken") String oldToken, @Field("version") String version);

    @FormUrlEncoded
    @POST("/client-api/push/track")
    Call<BaseResponse> trackPush(@Field("token") String token, @Field("pushId") long pushId);

    @FormUrlEncoded
    @POST("/client-api/auth/externalToken")
    Call<AccountResponse> loginWithExternalToken(@Field("externalToken") String externalToken);

    /**
     * The serial number is the whole raw body, converted by Gson rather than form-encoded.
     */
    @POST("/client-api/auth/createNewUser")
    Call<AccountResponse> createNewUser(@Body String serialNumber);

    @POST("/client-api/settings")
    Call<ProfileResponse> updateSettings(@Body ProfileResponse.ProfileSettings settings);

    /**
     * These pseudo-headers are read and removed by ApiClient's header interceptor and applied as
     * per-call timeouts: 5 s to connect and 60 s to read and write, instead of 5 s for all three.
     */
    @Headers(value = {"CONNECT_TIMEOUT:5000", "READ_TIMEOUT:60000", "WRITE_TIMEOUT:60000"})
    @POST("/client-api/auth/playInAppLogin")
    Call<AccountResponse> loginWithPlayPurchase(@Body List<BuySubscriptionRequest> request);

    /**
     * Same per-call timeouts as loginWithPlayPurchase.
     */
    @Headers(value = {"CONNECT_TIMEOUT:5000", "READ_TIMEOUT:60000", "WRITE_TIMEOUT:60000"})
    @POST("/client-api/inapp/sync/play")
    Call<SubscriptionResponse> syncPlayPurchases(@Body List<BuySubscriptionRequest> request);

    @POST("/client-api/ad/track")
    Call<BaseResponse> trackAd(@Body AdsManager.AdEvent event);

    @Keep
    final class StatsRecord {
        public final int product_id;
        public final int duration;
        public final boolean stream;

        public StatsRecord(int product_id, int duration, boolean stream) {
            this.product_id = product_id;
            this.duration = duration;
            this.stream = stream;
        }
    }

    /**
     * One purchase sent in the list bodies of the login and sync endpoints; Gson serializes its
     * package-private fields as data and signature.
     */
    @Keep
    final class BuySubscriptionRequest {

        final String data;

        final String signature;

        public BuySubscriptionRequest(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }

        public String getData() {
            return data;
        }

        public String getSignature() {
            return signature;
        }
    }
}

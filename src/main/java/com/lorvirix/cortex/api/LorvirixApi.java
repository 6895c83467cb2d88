/*
 * Declares the Retrofit calls the client makes against one organisation's Cortex routes. Each
 * method returns an unexecuted Call, parsed to a Gson JsonObject, except file downloads, which
 * stay a raw ResponseBody. Fixed routes use annotated paths. Routes that take a caller-built query
 * string go through the three @Url methods, which the default methods reach by way of withQuery.
 * Arguments bound with encoded = true are inserted as given, slashes included, so one argument can
 * span several segments; plain @Path ids and tokens are percent-encoded by Retrofit instead.
 */
package com.lorvirix.cortex.api;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit interface of the Cortex routes the commands call, relative to the org's base URL
 * (https://host/<org>/v2/). Calls that take a ready query string ("?a=b&where={...}") go through
 * {@link #get(String)} / {@link #post(String, JsonObject)} with the whole relative URL, so the
 * query reaches the server as a query (a @Path would percent-encode '?' and '{').
 */
public interface LorvirixApi {

    @GET
    Call<JsonObject> get(@Url String url);

    @POST
    Call<JsonObject> post(@Url String url, @Body JsonObject body);

    @DELETE
    Call<JsonObject> delete(@Url String url);

    // org

    @GET("{path}")
    Call<JsonObject> getPublicOrgInfoWithCallback(@Path(value = "path", encoded = true) String path);

    @GET("schemas")
    Call<JsonObject> getOrgSchemasWillCallback();

    /**
     * Uses the same template as getPublicOrgInfoWithCallback, so the encoded path alone decides
     * which route is fetched.
     */
    @GET("{path}")
    Call<JsonObject> fetchBundle(@Path(value = "path", encoded = true) String path);

    // accounts

    @POST("accounts/login")
    Call<JsonObject> login(@Body JsonObject params);

    @POST("accounts/me/logout")
    Call<JsonObject> logout(@Body JsonObject body);

    @GET("accounts/me")
    Call<JsonObject> currentAccount();

    @POST("accounts/register")
    Call<JsonObject> registerAccount(@Body JsonObject body);

    /**
     * The token is percent-encoded, so a '/' or '?' in it stays inside this one segment.
     */
    @POST("accounts/activate/{token}")
    Call<JsonObject> activateAccount(@Path("token") String token, @Body JsonObject body);

    @POST("accounts/resend-verification")
    Call<JsonObject> resendAccountVerification();

    @POST("accounts/request-password-reset")
    Call<JsonObject> requestPasswordReset(@Body JsonObject body);

    @POST("accounts/reset-password")
    Call<JsonObject> resetPassword(@Body JsonObject body);

    @POST("accounts/me/update-password")
    Call<JsonObject> updatePassword(@Body JsonObject body);

    // objects

    @GET("{path}")
    Call<JsonObject> listObjects(@Path(value = "path", encoded = true) String path,
                                 @retrofit2.http.QueryMap Map<String, String> params);

    /**
     * Retrofit percent-encodes QueryMap keys and values, unlike the ready query strings the
     * default methods below take.
     */
    @GET("{path}/{id}")
    Call<JsonObject> getObject(@Path(value = "path", encoded = true) String path, @Path("id") String id,
                               @retrofit2.http.QueryMap Map<String, String> params);

    @POST("{path}")
    Call<JsonObject> createObject(@Path(value = "path", encoded = true) String path, @Body JsonObject body);

    @PUT("{path}/{id}")
    Call<JsonObject> editObject(@Path(value = "path", encoded = true) String path, @Path("id") String id,
                                @Body JsonObject body);

    @DELETE("{path}/{id}")
    Call<JsonObject> deleteObject(@Path(value = "path", encoded = true) String path, @Path("id") String id,
                                  @Query("reason") String reason);

    // files

    @GET("{path}")
    Call<ResponseBody> downloadFileAtPath(@Path(value = "path", encoded = true) String path);

    // connections

    @POST("{context}/{id}/connections")
    Call<JsonObject> createConnection(@Path(value = "context", encoded = true) String context, @Path("id") String id,
                                      @Body JsonObject targets);

    /**
     * Joins a path and a ready query string ("?a=b&where=..."), whose keys and values
     * APIParameters has already encoded.
     */
    static String withQuery(String path, String query) {
        // The query must bring its own '?': withQuery("connections", "?limit=5") gives
        // "connections?limit=5", while null, "" or a lone "?" give just "connections".
        if (query == null || query.length() <= 1) return path;
        return path + query;
    }

    default Call<JsonObject> listConnections(String query) {
        return get(withQuery("connections", query));
    }

    default Call<JsonObject> listConnections(String context, String id, String query) {
        // Context and id are joined unencoded, so they must already be usable as path segments.
        return get(withQuery(context + "/" + id + "/connections", query));
    }

    default Call<JsonObject> getConnection(String connectionIdOrToken, String query) {
        return get(withQuery("connections/" + connectionIdOrToken, query));
    }

    /**
     * Accept and reject share the connections/{token} route and differ only in HTTP method;
     * deleteConnection uses the same route with an id.
     */
    @POST("connections/{token}")
    Call<JsonObject> acceptConnection(@Path("token") String token, @Body JsonObject body);

    @DELETE("connections/{token}")
    Call<JsonObject> rejectConnection(@Path("token") String token);

    @DELETE("connections/{id}")
    Call<JsonObject> deleteConnection(@Path("id") String id);

    // notifications

    default Call<JsonObject> getNotifications(String query) {
        return get(withQuery("notifications", query));
    }

    @DELETE("notifications/{id}")
    Call<JsonObject> clearNotification(@Path("id") String id);

    default Call<JsonObject> clearNotifications(String context, String id, String query) {
        // Goes through the @Url delete so the query string keeps its '?' and braces unencoded.
        return delete(withQuery("notifications/" + context + "/" + id, query));
    }
}

/*
 * Builds the HTTP requests for a PHP backend and checks whether the device has a network
 * connection. Each request method wraps a JSON body (built from its arguments, or the caller's
 * JSONObject as-is) in a BERequest that POSTs to backendUrl plus an endpoint name. Caching is
 * turned off and a retry policy is set on each one. The request is returned without being sent, so
 * the caller must add it to a Volley RequestQueue. The one shared instance builds both base URLs
 * once from string resources.
 */
package fenvalin.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;

public class BEHandler {

    /**
     * Lazily created by getInstance; every caller shares this instance and the URLs it built.
     */
    private static BEHandler instance = null;
    private String backendUrl;
    /**
     * Base address for photo files, never changed after the constructor; with resources B and F it
     * is B + F + "/photos/".
     */
    public String photosUrl;
    /**
     * Passed unchanged as minutesUntilExpire to every BERequest built here.
     */
    private final int EXPIRATION_TIME = 60; // 60 MINUTES

    /**
     * Reads both string resources through the application singleton, so InventoryApplication must
     * already be set up when getInstance is first called.
     */
    private BEHandler() {

        String folder = InventoryApplication.getInstance().getResources().getString(R.string.folder);
        String base_url = InventoryApplication.getInstance().getResources().getString(R.string.base_url);

        photosUrl = base_url + folder + "/photos/";
        // Strings are joined without adding separators, so base_url must end with "/"; with B and
        // F the login endpoint becomes B + "index.php/" + F + "/login".
        backendUrl = base_url + "index.php/" + folder + "/";
    }

    /**
     * The first call runs the constructor; later calls return the same object and never re-read
     * the resources.
     */
    public static BEHandler getInstance() {
        if (instance == null) {
            instance = new BEHandler();
        }
        return instance;
    }

    /**
     * Sends the credentials as {"username","password"}; the listener receives the raw response
     * text produced by BERequest.parseNetworkResponse.
     */
    public BERequest login(String username, String password, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "login";
        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("username", username);
            jsonbody.put("password", password);

        } catch (JSONException e) {
            // If a put fails, only the stack trace is printed and the request is still built with
            // whatever fields were added before the failure.
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        // With caching off, Volley neither stores nor serves a cached copy, so each send reaches
        // the server.
        request.setShouldCache(false);

        // A 15-second timeout with a negative retry count means Volley's attempt check fails after
        // the first failure, so one attempt is made and its error goes to errorListener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is not queued here; nothing happens on the network until the caller adds it
        // to a RequestQueue.
        return request;
    }

    public BERequest getClients(String district, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "getClients";
        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("district", district);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * clientID is sent as a string, e.g. 42 becomes "42"; a null clientID throws a
     * NullPointerException before any request is built.
     */
    public BERequest getPoses(Integer clientID, String district, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "getPos";
        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("clientID", clientID.toString());
            jsonbody.put("district", district);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        // Unlike the other methods, this one keeps Volley's default timeout and retry count.
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Uses the same "getPos" endpoint as getPoses but omits clientID, so only the district filters
     * the result.
     */
    public BERequest getAllPoses(String district, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "getPos";
        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("district", district);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest getModelsList(Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "getModelsList";

        // No fields are added, so the body sent is "{}".
        JSONObject jsonbody = new JSONObject();

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * The caller's object is serialized verbatim as the body; a null clientInfo throws when
     * toString is called.
     */
    public BERequest updateClientInfo(JSONObject clientInfo, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "updateClientInfo";

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, clientInfo.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * posID is sent as the caller's string, with no conversion.
     */
    public BERequest getCabinetsList(String posID, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "getCabinetsList";

        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("posID", posID);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest updatePosInfo(JSONObject posInfo, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "updatePosInfo";

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, posInfo.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest updatePassword(String username, String newPassword, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "updatePassword";
        JSONObject jsonbody = new JSONObject();
        try {
            // The key here is "userName", whereas login uses "username"; the server side must
            // match each spelling.
            jsonbody.put("userName", username);
            jsonbody.put("password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    ////////////////////////////////////////////////         الفحص
    public BERequest checkBarCodeOnServer(String barcode, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "checkBarCode";
        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("barcode", barcode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest searchBarCodeOnServer(Integer currentCabinetID, String searchedBarcode, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "searchBarCode";
        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("searchedBarcode", searchedBarcode);
            // The cabinet ID goes in as a JSON number under "ladaID", not as a string as clientID
            // is in getPoses.
            jsonbody.put("ladaID", currentCabinetID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, jsonbody.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Serializes the caller's object as-is, like updateClientInfo and updatePosInfo.
     */
    public BERequest updateAllInfo(JSONObject allInfo, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "updateAllInfo";

        BERequest request = new BERequest(Request.Method.POST, backendUrl + url, allInfo.toString(), listener, errorListener, EXPIRATION_TIME);
        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Asks the system connectivity service for the active network through the application context.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) InventoryApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Returns false when the service is missing or there is no active network, and true only
        // when the active network reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}

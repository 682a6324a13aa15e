/*
 * A Volley request that sends a prebuilt JSON string body and hands the response body to the
 * listener as a raw String, not as a parsed JSONObject. Headers are limited to Accept:
 * application/json. The content type of the body comes from JsonRequest.
 */
package fenvalin.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

public class BERequest extends JsonRequest {

    /**
     * Set from the constructor argument (BEHandler passes 60); nothing in this class reads it.
     */
    int minutesUntilExpire;

    public BERequest(int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener, int minutesUntilExpire) {
        super(method, url, requestBody, listener, errorListener);
        this.minutesUntilExpire = minutesUntilExpire;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map holding only Accept, so no other headers are added here.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        return headers;
    }


    @Override
    @SuppressWarnings("deprecation")
    protected Response<?> parseNetworkResponse(NetworkResponse response) {
        if (response == null)
            return null;

        // Decodes the bytes with the platform default charset; the listener receives this text
        // unparsed.
        String jsonString = new String(response.data);

        return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public int compareTo(Object o) {
        // Orders requests by Volley's Request comparison; an argument that is not a Request throws
        // ClassCastException.
        return super.compareTo((Request) o);
    }
}

package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cabinet model record read from server JSON; the name comes under "nume", as for Client and Pos.
 */
public class Model implements Serializable {
    // Primary key of the model in the server database
    private int id;
    private String name;

    public Model(JSONObject object) throws ParseException, JSONException {
        this.id = object.optInt("id");
        this.name = object.optString("nume");
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}

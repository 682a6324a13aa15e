/*
 * Holds a user record parsed from a server JSON object. Of its fields, only id and responsabil are
 * readable here, and only id can be changed after construction; missing keys give 0 or "".
 */
package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    // Primary key of the user in the server database
    private int id;
    private String username;
    private String password;
    private String responsabil;

    public User(JSONObject object) throws ParseException, JSONException {
        this.id = object.optInt("id");
        this.username = object.optString("username");
        this.password = object.optString("password");
        this.responsabil = object.optString("responsabil");
    }

    public int getId () {
        return this.id;
    }

    public String getResponsabil() {
        return this.responsabil;
    }

    public void setId(int id) {
        this.id = id;
    }
}

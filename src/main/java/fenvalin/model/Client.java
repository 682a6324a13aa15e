/*
 * Holds one client record parsed from a server JSON object: its server id, the owning user's id,
 * name, and fiscal, registry, address and phone data. Only id and name have setters; the other
 * fields are read-only after construction.
 */
package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Client implements Serializable {
    // Primary key of the client in the server database
    private int id;
    // Foreign key for user in the server database
    private int userID;
    private String name;
    private String codFiscal;
    private String numarRegistru;
    private String pid;
    private String adresa;
    private String localitate;
    private String judet;
    private String telefon;

    public Client() {
        // Empty constructor
    }

    /**
     * The "" fallbacks give the same result as the one-argument optString used for "nume", so
     * every String field is non-null after this constructor. The two ids become 0 when absent or
     * not numeric.
     */
    public Client(JSONObject object) throws ParseException, JSONException {

        this.id = object.optInt("id");
        this.userID = object.optInt("userID");
        this.name = object.optString("nume");
        this.codFiscal = object.optString("cod_fiscal", "");
        this.numarRegistru = object.optString("numar_registru", "");
        this.pid = object.optString("pid", "");
        this.adresa = object.optString("adresa", "");
        this.localitate = object.optString("localitate", "");
        this.judet = object.optString("judet", "");

        this.telefon = object.optString("telefon", "");
    }

    public int getId () {
        return this.id;
    }

    public int getUserID() {
        return userID;
    }

    public String getName () {
        return this.name;
    }

    public String getCodFiscal() {
        return codFiscal;
    }

    public String getNumarRegistru() {
        return numarRegistru;
    }

    public String getPid() {
        return pid;
    }

    public String getAdresa() {
        return adresa;
    }

    public String getLocalitate() {
        return localitate;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setId (int id) {
        this.id = id;
    }

    public void setName (String name) {
        this.name = name;
    }
}

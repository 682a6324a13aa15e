/*
 * Holds one point-of-sale record: its server id, the ids of its client and user, name, address,
 * unique code, distribution channel, contact person and phone, plus the two counters totalLazi and
 * totalLaziVerificate. The JSON constructor fills these fields from a server object. Getters and
 * setters then read or change them one at a time, and no method here checks one field against
 * another.
 */
package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Pos implements Serializable {
    // Primary key of the pos in the server database
    private int id;
    // Foreign key for client in the server database
    private int clientID;
    // Foreign key for user in the server database
    private int userID;

    private String nume;
    private String adresa;
    private String oras;
    private String judet;
    private String codUnic;
    private String canalDistributie;
    private String persoanaContact;
    private String telefon;

    /**
     * Both counters are stored as given by the server or a setter; nothing here keeps
     * totalLaziVerificate within totalLazi.
     */
    private int totalLazi;
    private int totalLaziVerificate;

    private boolean isLocalOnly;

    public Pos() {
        // Empty constructor
    }

    /**
     * optInt gives 0 for a missing or non-numeric key and optString gives "", so ids and counters
     * default to 0 and every String field is non-null after this constructor.
     */
    public Pos(JSONObject object) throws ParseException, JSONException {

        this.id = object.optInt("id");
        this.clientID = object.optInt("clientID");
        this.userID = object.optInt("userID");
        this.nume = object.optString("nume");
        this.adresa = object.optString("adresa");
        this.oras = object.optString("oras");
        this.judet = object.optString("judet");
        this.codUnic = object.optString("codUnic");
        this.canalDistributie = object.optString("canalDistributie");
        this.persoanaContact = object.optString("persoanaContact");
        this.telefon = object.optString("telefon");

        // Counters sent as numeric strings are also accepted, because optInt converts them.
        this.totalLazi = object.optInt("totalLazi");
        this.totalLaziVerificate = object.optInt("totalLaziVerificate");
    }

    public int getId () {
        return this.id;
    }

    public int getClientID() {
        return this.clientID;
    }

    public String getAdresa() {
        return this.adresa;
    }

    public String getOras() {
        return this.oras;
    }

    public String getJudet() {
        return this.judet;
    }

    public String getCodUnic() {
        return this.codUnic;
    }

    public String getCanalDistributie() {
        return this.canalDistributie;
    }

    public void setId (int id) {
        this.id = id;
    }

    public void setClientID (int clientID) {
        this.clientID = clientID;
    }

    public void setAdresa (String adresa) {
        this.adresa = adresa;
    }

    public void setOras (String oras) {
        this.oras = oras;
    }

    public void setJudet (String judet) {
        this.judet = judet;
    }

    public void setCodUnic (String codUnic) {

        this.codUnic = codUnic;
    }

    public void setCanalDistributie (String canalDistributie) {
        this.canalDistributie = canalDistributie;
    }

    public String getNume() {
        return nume;
    }

    public void setNume(String nume) {
        this.nume = nume;
    }

    public String getPersoanaContact() {
        return persoanaContact;
    }

    public void setPersoanaContact(String persoanaContact) {
        this.persoanaContact = persoanaContact;
    }

    public String getTelefon() {
        return telefon;
    }
    
    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    public int getTotalLazi() {
        return this.totalLazi;
    }

    public void setTotalLazi(int totalLazi) {
        this.totalLazi = totalLazi;
    }

    public int getTotalLaziVerificate() {
        return this.totalLaziVerificate;
    }

    public void setTotalLaziVerificate(int totalLaziVerificate) {
        this.totalLaziVerificate = totalLaziVerificate;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}

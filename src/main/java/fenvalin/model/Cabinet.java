/*
 * Holds one cabinet record: its server ids, model, old and new serial, the inspection answers kept
 * as fixed strings, coordinates and two photo names. The JSON constructor fills it from a server
 * object, and setters change single fields afterwards. Each choice field has a pair of methods
 * that convert between its stored string and a zero-based position. getJson builds the upload
 * object from these fields and adds both photos. Each photo is read from external storage, scaled
 * to 800 pixels wide, JPEG-compressed and Base64-encoded.
 */
package fenvalin.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.helper.DefaultsHelper;

/**
 * Java serialization needs every field to be serializable, and all fields here are primitives or
 * Strings; the parsed JSONObject is read in the constructor but never kept.
 */
public class Cabinet implements Serializable {
    // Primary key of the cabinet in the server database
    private int id;

    // Technical
    private int posID;
    private int modelID;
    private String modelString;
    /**
     * Base name without extension; getJson reads the external storage root plus "/" plus this name
     * plus ".jpg", and skips the photo only when the name is null.
     */
    private String imageName;
    private String serieImageName;

    // Responsabil
    private String serieVeche;
    private int serieNouaID;
    private String serieNouaString;
    private String responsabilScanare;

    // Scanning data
    private String utilizare; //"Vanzare" sau "Stocare"
    private String segment_distributie; //"Traditional","Scooping"
    private String functionalitate; //"Operational","Neoperational","In service","Pt casare"
    private String statusEstetic;
    private String statusGeamuri;
    private String statusCapac;
    private String basketsNumber;
    private String observatii;

    private boolean notExists;

    private String latitude;
    private String longitude;

    private boolean wasChecked;

    public boolean isLocalOnly;

    public Cabinet() {
        // Empty constructor
    }

    /**
     * optInt yields 0 and optString yields "" for a missing key, so after this constructor no
     * String field is null. Null values only occur through the empty constructor or setters, which
     * is the case the null checks in the index getters handle.
     */
    public Cabinet(JSONObject object) throws ParseException, JSONException {

        this.id = object.optInt("id");
        this.posID = object.optInt("posID");
        this.modelID = object.optInt("modelID");
        this.modelString = object.optString("modelString");
        this.imageName = object.optString("numePoza");
        this.serieImageName = object.optString("numePozaSerie");
        this.serieVeche = object.optString("serieVeche");
        this.serieNouaID = object.optInt("serieNouaID");
        this.serieNouaString = object.optString("serieNouaString");
        this.responsabilScanare = object.optString("responsabilScanare");
        this.utilizare = object.optString("utilizare");
        this.segment_distributie = object.optString("segment_distributie");
        this.functionalitate = object.optString("functionalitate");
        this.statusEstetic = object.optString("status_estetic");
        this.statusGeamuri = object.optString("status_geamuri");
        this.statusCapac = object.optString("status_capac");
        this.basketsNumber = object.optString("status_cosuri");
        this.observatii = object.optString("observatii");
        // True only when the value's string form is exactly "1"; any other value, or a missing
        // key, gives false.
        this.notExists = object.optString("notExists").equals("1");
        this.latitude = object.optString("latitude");
        this.longitude = object.optString("longitude");
        this.wasChecked = object.optString("wasChecked").equals("1");

        // optBoolean gives false when the key is absent.
        this.isLocalOnly = object.optBoolean("isLocalOnly");
    }

    public int getId() {
        return this.id;
    }

    /**
     * Ids below 100, negatives included, come back whole; larger ids give their first two digits.
     * For example, 57 gives "57", 4521 gives "45" and 100 gives "10", so many ids share one folder
     * name.
     */
    public String getIdFolder() {
        if (this.id < 100) {
            return "" + this.id;
        }
        return ("" + this.id).substring(0,2);
    }

    public String getModelString() {
        return modelString;
    }

    public int getModelID() {
        return modelID;
    }

    public String getResponsabilScanare() {
        return responsabilScanare;
    }

    public String getSerieVeche() {
        return serieVeche;
    }

    public int getSerieNouaID() {
        return serieNouaID;
    }

    public String getObservatii() {
        return observatii;
    }

    public String getSerieNouaString() {
        return serieNouaString;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPosID(int posID) {
        this.posID = posID;
    }

    public int getPosID() {
        return posID;
    }

    public void setModelString(String modelString) {
        this.modelString = modelString;
    }

    public void setModelID(int modelID) {
        this.modelID = modelID;
    }

    public void setResponsabilScanare(String responsabilScanare) {
        this.responsabilScanare = responsabilScanare;
    }

    public void setSerieVeche(String serieVeche) {
        this.serieVeche = serieVeche;
    }

    public void setSerieNouaString(String serieNouaString) {
        this.serieNouaString = serieNouaString;
    }

    public void setSerieNouaID(int serieNouaID) {
        this.serieNouaID = serieNouaID;
    }

    public void setObservatii(String observatii) {
        this.observatii = observatii;
    }

    public String getCabinetImageName () {
        return this.imageName;
    }

    public void setCabinetImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getSerieImageName () {
        return this.serieImageName;
    }

    public void setSerieImageName(String serieImageName) {
        this.serieImageName = serieImageName;
    }

    public boolean getWasChecked() { return this.wasChecked; }

    public boolean getNotExists() {
        return this.notExists;
    }

    public void setNotExists(boolean notExists) {
        this.notExists = notExists;
    }

    public String getUsage() { return this.utilizare; }

    /**
     * The comparison is case-sensitive; null or any string other than the two below gives -1,
     * which matches no position.
     */
    public int getUsageIndex() {
        if (utilizare == null) {
            return -1;
        }
        if (utilizare.equals("Vanzare")) {
            return 0;
        }
        if (utilizare.equals("Stocare")) {
            return 1;
        }

        return -1;
    }

    /**
     * Every index other than 0, including -1 from getUsageIndex, stores "Stocare".
     */
    public void setUsageForIndex(int index) {
        if (index == 0) {
            this.utilizare = "Vanzare";
        }
        else {
            this.utilizare = "Stocare";
        }
    }

    public String getDistribution() { return this.segment_distributie; }

    public int getDistributionIndex() {
        if (segment_distributie == null) {
            return -1;
        }
        if (segment_distributie.equals("Traditional")) {
            return 0;
        }
        if (segment_distributie.equals("Scooping")) {
            return 1;
        }

        return -1;
    }

    /**
     * Every index except 1 falls to the default, so -1 from getDistributionIndex writes
     * "Traditional".
     */
    public void setDistributionForIndex(int index) {
        switch (index) {
            case 1:
                this.segment_distributie = "Scooping";
                break;
            default:
                this.segment_distributie = "Traditional";
                break;
        }
    }

    public String getFonctionality() { return this.functionalitate; }

    /**
     * Positions 0 to 3 must stay in the same order as the cases in setFonctionalityForIndex, or
     * the value read back would not be the value written.
     */
    public int getFonctionalityIndex() {
        if (functionalitate == null) {
            return -1;
        }
        if (functionalitate.equals("Operational")) {
            return 0;
        }
        if (functionalitate.equals("Neoperational")) {
            return 1;
        }
        if (functionalitate.equals("In service")) {
            return 2;
        }
        if (functionalitate.equals("Pt casare")) {
            return 3;
        }

        return -1;
    }

    public void setFonctionalityForIndex(int index) {
        switch (index) {
            case 1:
                this.functionalitate = "Neoperational";
                break;
            case 2:
                this.functionalitate = "In service";
                break;
            case 3:
                this.functionalitate = "Pt casare";
                break;
            default:
                this.functionalitate = "Operational";
                break;
        }
    }

    public String getAestheticStatus() { return this.statusEstetic; }

    /**
     * Unlike the usage, distribution and functionality getters, this one returns 0 for null or
     * unknown text, so such a value shows in the same position as "OK".
     */
    public int getAestheticStatusIndex() {
        if (statusEstetic == null) {
            return 0;
        }
        if (statusEstetic.equals("OK")) {
            return 0;
        }
        if (statusEstetic.equals("De colantat fata")) {
            return 1;
        }
        if (statusEstetic.equals("De colantat spate")) {
            return 2;
        }
        if (statusEstetic.equals("De colantat lateral")) {
            return 3;
        }

        return 0;
    }

    public void setAestheticStatusForIndex(int index) {
        switch (index) {
            case 1:
                this.statusEstetic = "De colantat fata";
                break;
            case 2:
                this.statusEstetic = "De colantat spate";
                break;
            case 3:
                this.statusEstetic = "De colantat lateral";
                break;
            default:
                this.statusEstetic = "OK";
                break;
        }
    }

    public String getWindowsStatus() { return this.statusGeamuri; }

    /**
     * The comparisons are case-sensitive against the literals below; null or any other string
     * gives 0.
     */
    public int getWindowsStatusIndex() {
        if (statusGeamuri == null) {
            return 0;
        }
        if (statusGeamuri.equals("Ok")) {
            return 0;
        }
        if (statusGeamuri.equals("Lipsa")) {
            return 1;
        }
        if (statusGeamuri.equals("Defect")) {
            return 2;
        }

        return 0;
    }

    public void setWindowsStatusForIndex(int index) {
        switch (index) {
            case 1:
                this.statusGeamuri = "Lipsa";
                break;
            case 2:
                this.statusGeamuri = "Defect";
                break;
            default:
                this.statusGeamuri = "OK";
                break;
        }
    }

    public String getCoverStatus() { return this.statusCapac; }

    /**
     * Null and unrecognized strings both give 0, the "Nu exista" position.
     */
    public int getCoverStatusIndex() {
        if (statusCapac == null) {
            return 0;
        }
        if (statusCapac.equals("Nu exista")) {
            return 0;
        }
        if (statusCapac.equals("Exista")) {
            return 1;
        }

        return 0;
    }

    public void setCoverStatusForIndex(int index) {
        switch (index) {
            case 1:
                this.statusCapac = "Exista";
                break;
            default:
                this.statusCapac = "Nu exista";
                break;
        }
    }

    public String getBasketsNumber() {
        return this.basketsNumber;
    }

    public void setBasketsNumber(String statusCosuri) {this.basketsNumber = statusCosuri;}

    /**
     * The keys written here differ from those the constructor reads ("ID" versus "id", "lada_"
     * prefixes, image keys), so the result cannot be passed back to Cabinet(JSONObject) unchanged.
     * The method never returns null. A JSONException or IOException stops the filling, and the
     * object comes back with only the keys put so far.
     */
    public JSONObject getJson() {
        JSONObject object = new JSONObject();
        
        try {
            // The user id comes from DefaultsHelper, not from any field of this cabinet.
            object.put("userID", DefaultsHelper.getUserId());
            object.put("ID", this.getId());
            object.put("posID", this.posID);
            object.put("modelID", this.getModelID());
            object.put("serieNouaID", this.getSerieNouaID());
            object.put("serieVecheString", this.getSerieVeche());
            object.put("lada_responsabil", this.getResponsabilScanare());

            object.put("lada_utilizare", this.getUsage());
            object.put("lada_segment_distributie", this.getDistribution());
            object.put("lada_functionalitate", this.getFonctionality());
            object.put("lada_status_estetic", this.getAestheticStatus());
            object.put("lada_status_geamuri", this.getWindowsStatus());
            object.put("lada_status_capac", this.getCoverStatus());
            object.put("lada_status_cosuri", this.getBasketsNumber());
            object.put("lada_observatii", this.getObservatii());

            // Written as a JSON boolean, while the constructor reads this flag as the string "1".
            object.put("notExists", this.getNotExists());

            object.put("lada_latitude", this.getLatitude());
            object.put("lada_longitude", this.getLongitude());

            // Photos are scaled to this width, and the height keeps the aspect ratio using integer
            // math, with the multiplication done first. For example, 1600x1200 becomes 800x600,
            // and 1000x750 gives 750*800/1000 = 600.
            int kResolutionX = 800;
            if (this.getCabinetImageName() != null) {
                Uri imageUri =
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                + this.getCabinetImageName() + ".jpg"));
                try {
                    // The bitmap is loaded through the application's content resolver. A
                    // FileNotFoundException is caught just below, so imageString and imageName are
                    // left out but the serie photo is still tried. Any other IOException goes to
                    // the outer catch and skips the serie photo.
                    Bitmap cabinetImage = MediaStore.Images.Media.getBitmap(InventoryApplication.getInstance().getContentResolver(), imageUri);
                    cabinetImage = Bitmap.createScaledBitmap(cabinetImage, kResolutionX, cabinetImage.getHeight() * kResolutionX / cabinetImage.getWidth(), true);
                    ByteArrayOutputStream cabinetImageStream = new ByteArrayOutputStream();
                    cabinetImage.compress(Bitmap.CompressFormat.JPEG, 100, cabinetImageStream);
                    // Android's Base64 with NO_PADDING alone drops the trailing "=" but still
                    // inserts line breaks, because NO_WRAP is not set.
                    String cabinetImageString = Base64.encodeToString(cabinetImageStream.toByteArray(), Base64.NO_PADDING);
                    object.put("imageString", cabinetImageString);
                    object.put("imageName", this.getCabinetImageName());
                    cabinetImageStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Same steps as the cabinet photo, but with separate keys. This branch runs whether or
            // not the cabinet photo was found.
            if (this.getSerieImageName() != null) {
                Uri imageUri =
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                + this.getSerieImageName() + ".jpg"));
                try {
                    Bitmap serieImage = MediaStore.Images.Media.getBitmap(InventoryApplication.getInstance().getContentResolver(), imageUri);
                    serieImage = Bitmap.createScaledBitmap(serieImage, kResolutionX, serieImage.getHeight() * kResolutionX / serieImage.getWidth(), true);
                    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                    serieImage.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
                    String serieImageString = Base64.encodeToString(imageStream.toByteArray(), Base64.NO_PADDING);
                    object.put("serieImageString", serieImageString);
                    object.put("serieImageName", this.getSerieImageName());
                    imageStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return object;
    }
}

/*
 * Stores small session values and offline data in the app's default SharedPreferences, reached
 * through the InventoryApplication instance so that no caller needs a context. Scalar values are
 * written with apply, while JSON lists of clients, points of sale, models and cabinets are
 * serialized with Gson and written with commit. Only saving clients turns the cache flag on, and
 * clearCache turns it off, drops the client, pos and model entries, and hands cabinet clearing to
 * the application. Reads fall back to 0 for missing integers and to an empty string for missing
 * text. Missing clients or poses come back as null, while missing models or cabinets come back as
 * an empty list.
 */
package fenvalin.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import fenvalin.InventoryApplication;
import fenvalin.model.Cabinet;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;

/**
 * DefaultsHelper class with static helper functions, globally accessible, used to save and access global variables stored in device
 */
public class DefaultsHelper {

    /**
     * Keys into the shared default preferences; renaming one makes previously saved values
     * unreachable under the new key.
     */
    static String USER_ID = "userID";
    static String kDISTRICT = "districtIndex";
    static String RESPONSABIL = "responsabil";
    static String HAS_CACHE = "hasCache";
    static String SAVED_CLIENTS = "clientsData";
    static String SAVED_POSES = "posesData";
    static String SAVED_MODELS = "modelsData";
    static String SAVED_CABINETS = "cabinetsData";
    static String SCANNED_CODE = "scannedCode";


    /**
     * A fresh editor is returned on each call, so each setter batches only its own puts before
     * applying or committing.
     */
    public static SharedPreferences.Editor getEditor(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return preferences.edit();
    }

    public static void saveScannedCode(String code) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(SCANNED_CODE, code);
        // apply writes to disk in the background and returns at once, so a read straight after
        // still sees the new value in memory.
        editor.apply();
    }

    public static String getScannedCode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return preferences.getString(SCANNED_CODE, "");
    }

    public static void setUserId(Context mContext, Integer id){
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(USER_ID, id);
        editor.apply();
    }

    public static Integer getUserId(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        // Returns 0 when no user ID was ever stored, so callers cannot tell an unset ID from a
        // stored 0.
        return preferences.getInt(USER_ID, 0);
    }

    public static void setDistrictIndex(Context mContext, int index){
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(kDISTRICT, index);
        editor.apply();
    }

    public static int getDistrictIndex(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return preferences.getInt(kDISTRICT, 0);
    }

    public static void setResponsabil(String responsabil) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(RESPONSABIL, responsabil);
        editor.apply();
    }

    public static String getResponsabil() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return preferences.getString(RESPONSABIL, "");
    }

    /**
     * The client list and the cache flag go into one commit, so hasCache turns true only together
     * with stored client data.
     */
    public static void saveCachedClients(List<Client> clients) {
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(clients);

        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_CLIENTS, str);
        editor.putBoolean(HAS_CACHE, true);
        // commit writes synchronously and blocks the calling thread until the data is on disk.
        editor.commit();
    }

    public static List<Client> getCachedClients() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        String clientsJson = preferences.getString(SAVED_CLIENTS, null);
        if (clientsJson != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Client>>() {
            }.getType();
            // Returns null when nothing is stored, not an empty list, so callers must check for
            // null.
            return gson.fromJson(clientsJson, type);
        }
        return null;
    }

    public static void clearCache() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(HAS_CACHE, false);
        // Putting null removes the key, so the getters then see no value and take their empty-case
        // paths.
        editor.putString(SAVED_CLIENTS, null);
        editor.putString(SAVED_MODELS, null);
        editor.putString(SAVED_POSES, null);
        editor.commit();

        // Cabinet data is left untouched by the puts above; clearing offline cabinets is delegated
        // to the application instance.
        InventoryApplication.getInstance().clearOfflineCabinets();
    }

    public static Boolean hasCache() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return preferences.getBoolean(HAS_CACHE, false);
    }

    public static void saveCachedPoses(List<Pos> poses) {
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(poses);

        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_POSES, str);
        editor.commit();
    }

    /**
     * Returns null when no pos data is stored, but a possibly empty list when data exists and no
     * pos matches the client.
     */
    public static List<Pos> getCachedPoses(Client client) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        List<Pos> poses =  new ArrayList<>();
        String posesJson = preferences.getString(SAVED_POSES, null);
        if (posesJson != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Pos>>() {
            }.getType();
            List<Pos> inpList = gson.fromJson(posesJson, type);
            for (int j = 0; j < inpList.size(); j++){
                Pos pos = inpList.get(j);
                // Only poses whose client ID equals the given client's ID are kept; the rest of
                // the stored list is skipped.
                if (pos.getClientID() == client.getId()) {
                    poses.add(pos);
                }
            }
            return poses;
        }
        return null;
    }

    public static void saveCachedModels(List<Model> models) {

        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(models);

        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_MODELS, str);
        editor.commit();
    }

    /**
     * Unlike clients and poses, a missing entry yields an empty list rather than null.
     */
    public static ArrayList<Model> getCachedModels() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        ArrayList<Model> models =  new ArrayList<>();
        String modelsJson = preferences.getString(SAVED_MODELS, null);
        if (modelsJson != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Model>>() {
            }.getType();
            List<Model> inpList = gson.fromJson(modelsJson, type);
            for (int j = 0; j < inpList.size(); j++){
                Model model = inpList.get(j);
                models.add(model);
            }
        }
        return models;
    }

    /**
     * Saving cabinets neither sets nor needs the cache flag, so they can persist while hasCache is
     * false.
     */
    public static void saveOfflineCabinets(List<Cabinet> cabinets) {
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(cabinets);

        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_CABINETS, str);
        editor.commit();
    }

    /**
     * Returns an empty list when nothing is saved; the loop copies the parsed items into a new
     * ArrayList.
     */
    public static List<Cabinet> getCachedCabinets() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        ArrayList<Cabinet> cabinets =  new ArrayList<>();
        String cabinetsJson = preferences.getString(SAVED_CABINETS, null);
        if (cabinetsJson != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Cabinet>>() {
            }.getType();
            List<Cabinet> inpList = gson.fromJson(cabinetsJson, type);
            for (int j = 0; j < inpList.size(); j++){
                Cabinet cabinet = inpList.get(j);
                cabinets.add(cabinet);
            }
        }
        return cabinets;
    }
}

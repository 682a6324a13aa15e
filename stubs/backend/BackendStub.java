/*
 * Stand-in for the app's PHP-style backend, which can't be had here. It serves the endpoints that
 * fenvalin.server.BEHandler calls (POST base_url + "index.php/<folder>/<endpoint>" with a JSON
 * body) and the stored photos (GET base_url + "<folder>/photos/<idFolder>/<id>/<name>.jpg"). It
 * loads stubs/seed.json at start and keeps every change in memory while it runs.
 *
 * Start: java -cp <gson jar> stubs/backend/BackendStub.java [port] [seed file]   (see README)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {

    private final JsonObject db;
    private final Map<String, byte[]> photos = new HashMap<>();
    private final HttpServer server;

    public BackendStub(int port, String seedFile) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new BackendStub(port, args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json";
        synchronized (this) {
            if (exchange.getRequestMethod().equals("GET")) {
                reply = path.contains("/photos/") ? photos.get(path.substring(path.indexOf("/photos/") + 1)) : null;
                type = "image/jpeg";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                JsonObject answer = answer(path.substring(path.lastIndexOf('/') + 1), request);
                reply = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JsonObject answer(String endpoint, JsonObject request) {
        switch (endpoint) {
            case "login": return login(request);
            case "getClients": return data(select("clients", "judet", request.get("district")));
            case "getPos": return getPos(request);
            case "getModelsList": return data(db.getAsJsonArray("models"));
            case "updateClientInfo": return updateClientInfo(request);
            case "getCabinetsList": return getCabinetsList(request);
            case "updatePosInfo": return updatePosInfo(request);
            case "updatePassword": return updatePassword(request);
            case "checkBarCode": return checkBarCode(request);
            case "searchBarCode": return searchBarCode(request);
            case "updateAllInfo": return updateAllInfo(request);
            default: return null;
        }
    }

    private JsonObject login(JsonObject request) {
        for (JsonElement element : db.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (text(user, "username").equals(text(request, "username")) && text(user, "password").equals(text(request, "password"))) {
                JsonObject copy = new JsonObject();
                copy.add("id", user.get("id"));
                copy.add("username", user.get("username"));
                copy.add("responsabil", user.get("responsabil"));
                JsonArray array = new JsonArray();
                array.add(copy);
                return data(array);
            }
        }
        return message("error", "Utilizator sau parola gresita");
    }

    private JsonObject getPos(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement element : select("pos", "judet", request.get("district"))) {
            JsonObject pos = element.getAsJsonObject();
            if (!request.has("clientID") || number(pos, "clientID") == number(request, "clientID")) {
                result.add(posWithTotals(pos));
            }
        }
        return data(result);
    }

    /** Counts the POS's cabinets: all of them, and those already checked. */
    private JsonObject posWithTotals(JsonObject pos) {
        JsonObject copy = pos.deepCopy();
        int total = 0;
        int checked = 0;
        for (JsonElement cabinet : select("cabinets", "posID", pos.get("id"))) {
            total++;
            if (text(cabinet.getAsJsonObject(), "wasChecked").equals("1")) {
                checked++;
            }
        }
        copy.addProperty("totalLazi", total);
        copy.addProperty("totalLaziVerificate", checked);
        return copy;
    }

    private JsonObject updateClientInfo(JsonObject request) {
        JsonObject client = find("clients", number(request, "id"));
        if (client == null) {
            return message("error", "Clientul nu exista");
        }
        copyFields(request, client);
        JsonArray array = new JsonArray();
        array.add(client);
        JsonObject reply = data(array);
        reply.addProperty("success", "Clientul a fost salvat");
        return reply;
    }

    private JsonObject getCabinetsList(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement element : select("cabinets", "posID", request.get("posID"))) {
            JsonObject cabinet = element.getAsJsonObject().deepCopy();
            JsonObject model = find("models", number(cabinet, "modelID"));
            cabinet.addProperty("modelString", model == null ? "" : text(model, "nume"));
            JsonObject serie = find("series", number(cabinet, "serieNouaID"));
            cabinet.addProperty("serieNouaString", serie == null ? "" : text(serie, "serie"));
            result.add(cabinet);
        }
        return data(result);
    }

    private JsonObject updatePosInfo(JsonObject request) {
        JsonObject pos;
        if (number(request, "id") == 0) {
            pos = new JsonObject();
            pos.addProperty("id", nextId("pos"));
            db.getAsJsonArray("pos").add(pos);
        } else {
            pos = find("pos", number(request, "id"));
            if (pos == null) {
                return message("error", "Punctul de vanzare nu exista");
            }
        }
        copyFields(request, pos);
        JsonArray array = new JsonArray();
        array.add(posWithTotals(pos));
        JsonObject reply = data(array);
        reply.addProperty("success", "Punctul de vanzare a fost salvat");
        return reply;
    }

    private JsonObject updatePassword(JsonObject request) {
        for (JsonElement element : db.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (text(user, "username").equals(text(request, "userName"))) {
                user.add("password", request.get("password"));
                return message("success", "Parola a fost schimbata");
            }
        }
        return message("error", "Utilizatorul nu exista");
    }

    private JsonObject checkBarCode(JsonObject request) {
        for (JsonElement element : db.getAsJsonArray("series")) {
            JsonObject serie = element.getAsJsonObject();
            if (text(serie, "serie").equals(text(request, "barcode"))) {
                JsonObject reply = message("success", "Serie valida");
                reply.add("serieNouaID", serie.get("id"));
                reply.add("serieNouaString", serie.get("serie"));
                reply.add("model", find("models", number(serie, "modelID")));
                return reply;
            }
        }
        return message("error", "Seria nu exista");
    }

    /** The series that contain the text and are free, or already belong to the cabinet ladaID. */
    private JsonObject searchBarCode(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement element : db.getAsJsonArray("series")) {
            JsonObject serie = element.getAsJsonObject();
            if (!text(serie, "serie").contains(text(request, "searchedBarcode"))) {
                continue;
            }
            JsonArray owners = select("cabinets", "serieNouaID", serie.get("id"));
            if (owners.size() == 0 || number(owners.get(0).getAsJsonObject(), "id") == number(request, "ladaID")) {
                result.add(serie.get("serie"));
            }
        }
        return data(result);
    }

    private static final String[][] CABINET_KEYS = {
            {"posID", "posID"}, {"modelID", "modelID"}, {"serieNouaID", "serieNouaID"},
            {"serieVecheString", "serieVeche"}, {"lada_responsabil", "responsabilScanare"},
            {"lada_utilizare", "utilizare"}, {"lada_segment_distributie", "segment_distributie"},
            {"lada_functionalitate", "functionalitate"}, {"lada_status_estetic", "status_estetic"},
            {"lada_status_geamuri", "status_geamuri"}, {"lada_status_capac", "status_capac"},
            {"lada_status_cosuri", "status_cosuri"}, {"lada_observatii", "observatii"},
            {"lada_latitude", "latitude"}, {"lada_longitude", "longitude"}};

    private JsonObject updateAllInfo(JsonObject request) {
        JsonObject cabinet;
        if (number(request, "ID") == 0) {
            cabinet = new JsonObject();
            cabinet.addProperty("id", nextId("cabinets"));
            db.getAsJsonArray("cabinets").add(cabinet);
        } else {
            cabinet = find("cabinets", number(request, "ID"));
            if (cabinet == null) {
                return message("error", "Lada nu exista");
            }
        }
        for (String[] key : CABINET_KEYS) {
            if (request.has(key[0])) {
                cabinet.add(key[1], request.get(key[0]));
            }
        }
        cabinet.addProperty("notExists", request.has("notExists") && request.get("notExists").getAsBoolean() ? "1" : "0");
        cabinet.addProperty("wasChecked", "1");
        savePhoto(cabinet, request, "imageString", "imageName", "numePoza");
        savePhoto(cabinet, request, "serieImageString", "serieImageName", "numePozaSerie");
        JsonObject reply = message("success", "Datele au fost salvate");
        reply.add("id", cabinet.get("id"));
        return reply;
    }

    /** Stores an unpadded Base64 photo under photos/<idFolder>/<id>/<name>.jpg. */
    private void savePhoto(JsonObject cabinet, JsonObject request, String imageKey, String nameKey, String cabinetKey) {
        if (!request.has(imageKey) || !request.has(nameKey)) {
            return;
        }
        String id = text(cabinet, "id");
        // The folder is computed as Cabinet.getIdFolder does: the whole id below 100, else its
        // first two digits.
        String idFolder = number(cabinet, "id") < 100 ? id : id.substring(0, 2);
        photos.put("photos/" + idFolder + "/" + id + "/" + text(request, nameKey) + ".jpg", Base64.getMimeDecoder().decode(text(request, imageKey)));
        cabinet.add(cabinetKey, request.get(nameKey));
    }

    private JsonArray select(String table, String key, JsonElement value) {
        JsonArray result = new JsonArray();
        for (JsonElement element : db.getAsJsonArray(table)) {
            if (value != null && text(element.getAsJsonObject(), key).equals(value.getAsString())) {
                result.add(element);
            }
        }
        return result;
    }

    private JsonObject find(String table, int id) {
        for (JsonElement element : db.getAsJsonArray(table)) {
            if (number(element.getAsJsonObject(), "id") == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private int nextId(String table) {
        int max = 0;
        for (JsonElement element : db.getAsJsonArray(table)) {
            max = Math.max(max, number(element.getAsJsonObject(), "id"));
        }
        return max + 1;
    }

    private static void copyFields(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            if (!entry.getKey().equals("id")) {
                to.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int number(JsonObject object, String key) {
        String value = text(object, key);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static JsonObject data(JsonArray array) {
        JsonObject reply = new JsonObject();
        reply.add("data", array);
        return reply;
    }

    private static JsonObject message(String key, String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty(key, text);
        return reply;
    }
}

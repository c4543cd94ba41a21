/*
 * STAND-IN, not part of the app: a small local server that plays the backends the cab driver app calls
 * and that can't be reached here - the standard driver API (driver-api.example: GenerateOTP, FetchToken,
 * CORP_NC_Driver/1.0.0/...), pool.example, the vendor API (cabs.example / carbooking.example /
 * booking.example, DESede-encrypted bodies), mobility-services.example GetAppVersion, the upload endpoint,
 * and Google's geocode, distance matrix and directions web services. The app's HttpHelper sends every
 * request here when the JVM property cabhire.server holds this server's URL; requests are routed by path
 * whatever host they were written for. Data (drivers, trips, places, app version) comes from data.json
 * beside this folder. Listens on 127.0.0.1 only. Started in the app's process (start()), it also starts
 * RouteSnapper there, the backend that writes the snapped route into the trip records.
 * Run: java -cp <classes>:<gson.jar> com.vallelia.cabhiredriver.stubserver.StubServer [port (8765)] [data.json]
 */
package com.vallelia.cabhiredriver.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class StubServer {

    /** The app's SessionPrefs.clearEncryptionKey() literal, used as DesCipher uses it. */
    static final String DES_KEY = "<DESEDE_KEY_AT_LEAST_24_BYTES>";
    static final String SESSION_EXPIRED = "Your session has expired. Please login again.";
    /** Vendor action names: their dates go out as "yyyy-MM-dd HH:mm:ss" and the trip OTPs with the answer. */
    static final Set<String> VENDOR = new HashSet<>(Arrays.asList("getOtpFordriverVerification", "driverVerificationByOTP",
            "getTravelDetailsForDriver", "getStartOtpAndEndOtp", "verifyStartOtp", "verifyEndOtp", "startJourney", "endJourney", "saveDocument"));

    private static StubServer instance;

    private final HttpServer server;
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> loginOtps = new HashMap<>();
    private final Map<String, String[]> tripOtps = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Set<String> logoutFlags = new HashSet<>();
    private final List<String[]> requests = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private String appVersion;

    public StubServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        appVersion = data.get("appVersion").getAsString();
        for (JsonElement d : data.getAsJsonArray("drivers"))
            if (d.getAsJsonObject().has("logout") && d.getAsJsonObject().get("logout").getAsBoolean())
                logoutFlags.add(d.getAsJsonObject().get("mobile").getAsString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * One server per JVM (per class loader), on a free port; later calls return it. RouteSnapper starts
     * with the first call made once the app's main looper is there.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(0, findData());
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        RouteSnapper.start();
        return instance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = new StubServer(port, args.length > 1 ? new File(args[1]) : findData());
        System.out.println("Stand-in server at " + s.getUrl() + "  (run the app with -Dcabhire.server=" + s.getUrl() + ")");
    }

    static File findData() {
        String set = System.getProperty("cabhire.stub.data");
        if (set != null) return new File(set);
        List<File> roots = new ArrayList<>(Arrays.asList(new File("").getAbsoluteFile()));
        try {
            roots.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (File root : roots)
            for (File dir = root; dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, "stubs/server/data.json");
                if (f.isFile()) return f;
            }
        return new File("stubs/server/data.json");
    }

    public void stop() {
        server.stop(0);
    }

    // ---- test API ----

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized String getLoginOtp(String mobile) {
        return loginOtps.get(mobile);
    }

    public synchronized String getTripOtp(String travelId, boolean start) {
        String[] otps = tripOtps.get(travelId);
        return otps == null ? null : otps[start ? 0 : 1];
    }

    /** Bodies (decrypted; the query for a GET) received on paths containing pathPart, oldest first. */
    public synchronized List<String> getRequests(String pathPart) {
        List<String> out = new ArrayList<>();
        for (String[] r : requests) if (r[0].contains(pathPart)) out.add(r[1]);
        return out;
    }

    public synchronized byte[] getUploadedImage(String travelId) {
        return images.get(travelId);
    }

    public synchronized void setAppVersion(String line) {
        appVersion = line;
    }

    /** The Logout flag (1) the standard endpoints send for this driver. */
    public synchronized void setLogout(String mobile, boolean logout) {
        if (logout) logoutFlags.add(mobile); else logoutFlags.remove(mobile);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        String type = "application/json; charset=utf-8";
        boolean encrypted = false;
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceAll("/+$", "").split("/");
            String action = parts[parts.length - 1];
            String parent = parts.length > 1 ? parts[parts.length - 2] : "";
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> multipart = null;
            if (contentType.startsWith("multipart/form-data")) {
                multipart = parseMultipart(raw, contentType.substring(contentType.indexOf("boundary=") + 9));
                text = "travelId=" + field(multipart, "travelId");
            } else if (!text.isEmpty() && !text.startsWith("{") && !contentType.contains("x-www-form-urlencoded")) {
                text = des(Cipher.DECRYPT_MODE, text);
                encrypted = true;
            }
            requests.add(new String[]{path, text.isEmpty() ? String.valueOf(ex.getRequestURI().getRawQuery()) : text});
            JsonObject body = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7)
                    : multipart != null ? field(multipart, "token") : str(body, "token");
            boolean vendor = VENDOR.contains(action);

            if (action.equals("json")) {
                reply = google(parent, query).toString();
            } else if (action.equals("GetAppVersion")) {
                type = "text/xml; charset=utf-8";
                reply = "<string xmlns=\"http://tempuri.org/\">" + appVersion + "</string>";
            } else if (action.equals("FetchToken")) {
                String t = newToken();
                JsonObject o = new JsonObject();
                o.addProperty("AccessToken", t);
                o.addProperty("access_token", t);
                o.addProperty("refresh_token", "r-" + t);
                o.addProperty("expires_in_sec", 3600);
                reply = o.toString();
            } else if (action.equals("GenerateOTP") || action.equals("getOtpFordriverVerification")) {
                reply = generateOtp(str(body, "mobileNumber"), vendor).toString();
            } else if (action.equals("UploadFileFS")) {
                if (!tokens.contains(token)) {
                    status = 401;
                    reply = answer("E", SESSION_EXPIRED, false, null).toString();
                } else {
                    images.put(field(multipart, "travelId"), multipart.get("file"));
                    reply = answer("S", "File uploaded successfully", false, null).toString();
                }
            } else if (!tokens.contains(token)) {
                status = 401;
                reply = answer("E", SESSION_EXPIRED, vendor, null).toString();
            } else {
                reply = bearerCall(action, body, vendor).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "{\"ErrorCode\":\"E\",\"ErrorMessage\":\"" + e.toString().replace("\"", "'") + "\"}";
        }
        if (encrypted) {
            type = "text/plain; charset=utf-8";
            reply = des(Cipher.ENCRYPT_MODE, reply);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject generateOtp(String mobile, boolean vendor) {
        if (driver(mobile) == null) return answer("E", "This mobile number is not registered with us.", vendor, null);
        String otp = String.format(Locale.US, "%04d", random.nextInt(10000));
        loginOtps.put(mobile, otp);
        System.out.println("[stand-in server] login OTP for " + mobile + ": " + otp);
        JsonObject o = answer("S", "OTP sent to your registered mobile number.", vendor, null);
        o.addProperty("otpValue", "");
        // The cabs retry of login keeps this as its session token.
        o.addProperty("ExecutionContext", newToken());
        JsonObject header = new JsonObject();
        header.addProperty("Key", "Ocp-Apim-Subscription-Key");
        JsonArray values = new JsonArray();
        values.add("stand-in-subscription-key");
        header.add("Value", values);
        JsonArray headers = new JsonArray();
        headers.add(header);
        JsonObject d = new JsonObject();
        d.add("DefaultRequestHeaders", headers);
        o.add("Data", d);
        return o;
    }

    /** Calls that need a token the server issued. */
    private JsonObject bearerCall(String action, JsonObject body, boolean vendor) {
        String mobile = str(body, "userId") != null ? str(body, "userId") : str(body, "mobileNumber");
        String travelId = str(body, "travelId");
        String[] otps = travelId == null ? null : tripOtps.get(travelId);
        switch (action) {
            case "OtpVerification":
            case "driverVerificationByOTP": {
                String otp = loginOtps.get(str(body, "mobileNumber"));
                if (otp == null || !otp.equals(str(body, "otp"))) return answer("E", "Invalid OTP. Please try again.", vendor, mobile);
                loginOtps.remove(str(body, "mobileNumber"));
                JsonObject o = answer("S", "OTP verified successfully.", vendor, mobile);
                JsonObject d = new JsonObject();
                d.addProperty("DriverName", driver(str(body, "mobileNumber")).get("name").getAsString());
                d.addProperty("MobileNumber", str(body, "mobileNumber"));
                o.add("Data", d);
                return o;
            }
            case "TravelDetails":
            case "getTravelDetailsForDriver": {
                JsonObject driver = driver(str(body, "mobileNumber"));
                if (driver == null) return answer("E", "No driver found for this mobile number.", vendor, mobile);
                JsonArray trips = new JsonArray();
                for (JsonElement t : driver.getAsJsonArray("trips")) {
                    JsonObject trip = t.getAsJsonObject().deepCopy();
                    trip.addProperty("FromDate", date(str(trip, "FromDate"), vendor));
                    trip.addProperty("ToDate", date(str(trip, "ToDate"), vendor));
                    trips.add(trip);
                }
                JsonObject o = answer("S", "Success", vendor, mobile);
                o.add("Data", trips);
                return o;
            }
            case "ResendOTP":
            case "getStartOtpAndEndOtp": {
                if (trip(travelId) == null) return answer("E", "Invalid travel id.", vendor, mobile);
                otps = newTripOtps(travelId);
                JsonObject o = answer("S", "OTP sent to the passenger.", vendor, mobile);
                if (vendor) {
                    o.addProperty("startOtp", otps[0]);
                    o.addProperty("endOtp", otps[1]);
                }
                return o;
            }
            case "StartOtp":
            case "verifyStartOtp":
            case "EndOtp":
            case "verifyEndOtp": {
                boolean start = action.toLowerCase(Locale.US).contains("start");
                String given = str(body, start ? "startOtp" : "endOtp");
                if (otps == null || !otps[start ? 0 : 1].equals(given)) return answer("E", "Invalid OTP. Please try again.", vendor, mobile);
                return answer("S", start ? "Trip started." : "Trip ended.", vendor, mobile);
            }
            case "StartJourney":
            case "startJourney":
            case "EndJourney":
            case "endJourney":
                if (trip(travelId) == null) return answer("E", "Invalid travel id.", vendor, mobile);
                boolean started = action.startsWith("S") || action.startsWith("s");
                // The passenger gets the trip's two OTPs when the journey starts.
                if (started) newTripOtps(travelId);
                return answer("S", started ? "Journey started." : "Journey ended.", vendor, mobile);
            case "LogOut":
                logoutFlags.remove(mobile);
                return answer("S", "Logged out successfully.", vendor, mobile);
            case "Currentlocation":
                return answer("S", "Location updated.", vendor, mobile);
            case "saveDocument": {
                String data = str(body, "data");
                if (data == null) return answer("E", "No document.", vendor, mobile);
                images.put(travelId, Base64.getMimeDecoder().decode(data));
                return answer("S", "Document saved successfully.", vendor, mobile);
            }
            default:
                return answer("E", "Unknown request " + action, vendor, mobile);
        }
    }

    private String[] newTripOtps(String travelId) {
        String[] otps = {String.format(Locale.US, "%04d", random.nextInt(10000)), String.format(Locale.US, "%04d", random.nextInt(10000))};
        tripOtps.put(travelId, otps);
        System.out.println("[stand-in server] trip " + travelId + " start OTP: " + otps[0] + ", end OTP: " + otps[1]);
        return otps;
    }

    /** ErrorCode, ErrorMessage, CurrentDate and (standard endpoints) the driver's Logout flag. */
    private JsonObject answer(String code, String message, boolean vendor, String mobile) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", code);
        o.addProperty("ErrorMessage", message);
        o.addProperty("CurrentDate", format(Calendar.getInstance(), vendor));
        if (!vendor) o.addProperty("Logout", mobile != null && logoutFlags.contains(mobile) ? 1 : 0);
        return o;
    }

    // ---- Google web services ----

    private JsonObject google(String service, Map<String, String> q) {
        JsonObject o = new JsonObject();
        if (service.equals("geocode")) {
            JsonObject place = null;
            double[] at = q.containsKey("latlng") ? point(q.get("latlng")) : null;
            if (at != null && !isZero(at)) {
                // Reverse geocoding here always gives the one place in data.json nearest to
                // latlng, however far away it is. Google returns the real addresses at that point,
                // usually as several results.
                double best = Double.MAX_VALUE;
                for (JsonElement p : data.getAsJsonArray("places")) {
                    double d = meters(at, coords(p.getAsJsonObject()));
                    if (d < best) {
                        best = d;
                        place = p.getAsJsonObject();
                    }
                }
            } else if (q.containsKey("address")) {
                // Forward geocoding here finds only the names and addresses listed in data.json
                // (see place), while Google geocodes any address.
                place = place(q.get("address"));
            }
            JsonArray results = new JsonArray();
            if (place != null) {
                JsonObject r = new JsonObject(), geometry = new JsonObject(), location = new JsonObject();
                location.addProperty("lat", place.get("lat").getAsDouble());
                location.addProperty("lng", place.get("lng").getAsDouble());
                geometry.add("location", location);
                r.addProperty("formatted_address", place.get("address").getAsString());
                r.add("geometry", geometry);
                results.add(r);
            }
            // A request with neither latlng nor address gets ZERO_RESULTS here, where Google
            // answers INVALID_REQUEST. Each result carries only formatted_address and
            // geometry.location, without the address_components, place_id and types that Google's
            // results include.
            o.addProperty("status", place != null ? "OK" : "ZERO_RESULTS");
            o.add("results", results);
            return o;
        }
        boolean matrix = service.equals("distancematrix");
        List<double[]> stops = new ArrayList<>();
        // The whole origins or destinations value is taken as a single point, so the matrix always
        // has one row with one element. Google's Distance Matrix accepts several points separated
        // by | and answers with one row per origin.
        stops.add(resolve(q.get(matrix ? "origins" : "origin")));
        // Waypoints keep the order they were given in. The optimize: flag is dropped instead of
        // reordering them as Google does, and via: waypoints count the same as stopovers.
        if (!matrix && q.containsKey("waypoints"))
            for (String w : q.get("waypoints").split("\\|"))
                if (!w.startsWith("optimize:")) stops.add(resolve(w.replace("via:", "")));
        stops.add(resolve(q.get(matrix ? "destinations" : "destination")));
        for (double[] s : stops) {
            if (s == null) {
                // One point that can't be resolved fails the whole matrix request with
                // INVALID_REQUEST. Google's Distance Matrix keeps the top-level status OK and
                // marks that element NOT_FOUND; the NOT_FOUND given for directions does match
                // Google.
                o.addProperty("status", matrix ? "INVALID_REQUEST" : "NOT_FOUND");
                o.addProperty("error_message", "A point could not be found.");
                return o;
            }
            if (isZero(s)) {
                o.addProperty("status", "ZERO_RESULTS");
                o.addProperty("error_message", "No route could be found between the points.");
                o.add(matrix ? "rows" : "routes", new JsonArray());
                return o;
            }
        }
        // Distance is the sum of great-circle lengths between the stops, and duration comes from
        // the fixed speedKmh in data.json, where Google gives road distances and driving times.
        // For example, 10 km at 36 km/h is 10 m/s, so 1000 s, shown as "17 mins".
        double meters = 0;
        for (int i = 0; i + 1 < stops.size(); i++) meters += meters(stops.get(i), stops.get(i + 1));
        long value = Math.round(meters);
        long seconds = Math.round(meters / (data.get("speedKmh").getAsDouble() / 3.6));
        JsonObject distance = textValue(distanceText(value, "imperial".equals(q.get("units"))), value);
        JsonObject duration = textValue(durationText(seconds), seconds);
        o.addProperty("status", "OK");
        if (matrix) {
            JsonObject element = new JsonObject(), row = new JsonObject();
            element.addProperty("status", "OK");
            element.add("distance", distance);
            element.add("duration", duration);
            JsonArray elements = new JsonArray(), rows = new JsonArray();
            elements.add(element);
            row.add("elements", elements);
            rows.add(row);
            o.add("rows", rows);
        } else {
            // All stops share a single leg that carries only distance and duration, and the
            // polyline is made of straight lines. Google returns one leg per stopover with
            // addresses, locations and steps, and an overview polyline that follows the roads.
            JsonObject leg = new JsonObject(), route = new JsonObject(), polyline = new JsonObject();
            leg.add("distance", distance);
            leg.add("duration", duration);
            JsonArray legs = new JsonArray(), routes = new JsonArray();
            legs.add(leg);
            polyline.addProperty("points", encodePolyline(line(stops)));
            route.addProperty("summary", "Stand-in route");
            route.add("legs", legs);
            route.add("overview_polyline", polyline);
            routes.add(route);
            o.add("routes", routes);
        }
        return o;
    }

    private double[] resolve(String where) {
        if (where == null) return null;
        double[] p = point(where);
        if (p != null) return p;
        JsonObject place = place(where);
        return place == null ? null : coords(place);
    }

    /** The place whose name or address matches the text: exact, then one containing the other. */
    private JsonObject place(String text) {
        String q = norm(text);
        if (q.isEmpty()) return null;
        for (int pass = 0; pass < 3; pass++)
            for (JsonElement e : data.getAsJsonArray("places")) {
                String name = norm(e.getAsJsonObject().get("name").getAsString()), address = norm(e.getAsJsonObject().get("address").getAsString());
                if ((pass == 0 && (q.equals(name) || q.equals(address)))
                        || (pass == 1 && (address.contains(q) || q.contains(address)))
                        || (pass == 2 && (q.contains(name) || name.contains(q)))) return e.getAsJsonObject();
            }
        return null;
    }

    static String norm(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static double[] point(String s) {
        String[] ll = s.trim().split("\\s*,\\s*");
        try {
            return ll.length == 2 ? new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double[] coords(JsonObject place) {
        return new double[]{place.get("lat").getAsDouble(), place.get("lng").getAsDouble()};
    }

    static boolean isZero(double[] p) {
        return Math.abs(p[0]) < 1e-9 && Math.abs(p[1]) < 1e-9;
    }

    /** Great-circle distance in metres. */
    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    static String distanceText(long meters, boolean imperial) {
        if (imperial) {
            double miles = meters / 1609.344;
            return miles < 0.1 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
        }
        return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    static String durationText(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0)), hours = mins / 60;
        mins %= 60;
        String m = mins + (mins == 1 ? " min" : " mins");
        return hours == 0 ? m : hours + (hours == 1 ? " hour " : " hours ") + m;
    }

    /** The route through the stops: each leg straight, in four steps. */
    static List<double[]> line(List<double[]> stops) {
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i + 1 < stops.size(); i++) {
            for (int k = 0; k < 4; k++) {
                double f = k / 4.0;
                line.add(new double[]{stops.get(i)[0] + f * (stops.get(i + 1)[0] - stops.get(i)[0]), stops.get(i)[1] + f * (stops.get(i + 1)[1] - stops.get(i)[1])});
            }
        }
        line.add(stops.get(stops.size() - 1));
        return line;
    }

    /** Google's encoded polyline algorithm (precision 1e5). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---- data and helpers ----

    private JsonObject driver(String mobile) {
        for (JsonElement d : data.getAsJsonArray("drivers"))
            if (d.getAsJsonObject().get("mobile").getAsString().equals(mobile)) return d.getAsJsonObject();
        return null;
    }

    private JsonObject trip(String travelId) {
        for (JsonElement d : data.getAsJsonArray("drivers"))
            for (JsonElement t : d.getAsJsonObject().getAsJsonArray("trips"))
                if (t.getAsJsonObject().get("TravelId").getAsString().equals(travelId)) return t.getAsJsonObject();
        return null;
    }

    /** "+N HH:mm:ss" / "-N HH:mm:ss": N days from today; anything else as written. */
    static String date(String value, boolean vendor) {
        if (value == null || !value.matches("[+-]\\d+ \\d\\d:\\d\\d:\\d\\d")) return value;
        String[] parts = value.split(" ");
        String[] hms = parts[1].split(":");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0].replace("+", "")));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
        c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
        return format(c, vendor);
    }

    static String format(Calendar c, boolean vendor) {
        return new SimpleDateFormat(vendor ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.getTime());
    }

    private String newToken() {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.add(t);
        return t;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String field(Map<String, byte[]> multipart, String name) {
        byte[] b = multipart.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** DESede as the app's DesCipher: UTF-8 key bytes, default mode and padding, Base64 text. */
    static String des(int mode, String text) {
        try {
            SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8)));
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(mode, key);
            if (mode == Cipher.ENCRYPT_MODE)
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a DESede body: " + e, e);
        }
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** Parts of a multipart/form-data body by name (bytes as sent). */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : s.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

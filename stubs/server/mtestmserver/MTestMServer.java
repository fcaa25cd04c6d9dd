/*
 * A replacement for the app's missing server. It answers the operations that the app's Java core
 * (com.quasavo.mtestm.common, MTOServerClient) calls: POST /api/<operation> with a JSON object,
 * a JSON object back; the signed-in token comes as "Authorization: Bearer <token>". Errors are
 * HTTP 400 {errorCode, message} and HTTP 401 when a token is needed. State is kept in memory.
 * Start it with: java -cp <classes>:<android-all jar> mtestmserver.MTestMServer [port]
 * At start it reads its operator's set-up, operator.json beside this class: the home carousels, the
 * in-house ads, the promotions and the exams they name (published first, in order, by the set-up's
 * author, a registered user, so they take the server ids 1, 2, ...). Addresses there that start with "/" are files of site/ beside it, served here.
 */
package mtestmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class MTestMServer {
    public static final int DEFAULT_PORT = 8001;
    static final String APP_LATEST_VERSION = "1.2.136";

    /** A failed operation: its HTTP status and the {errorCode, message} body. */
    static final class Failure extends Exception {
        final int status;
        final int errorCode;

        Failure(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    private final HttpServer http;
    /** host:port the last API request was sent to: the base of the file addresses in answers. */
    String host = "";
    /** userName (lower case) -> user record, as the client keeps it. */
    final Map<String, JSONObject> users = new HashMap<>();
    final Map<String, String> passwordHashes = new HashMap<>();
    /** token -> userName (lower case). */
    final Map<String, String> tokens = new HashMap<>();
    /** Published exams and bundles (PublicExam / Bundle records), uploaded question logs. */
    final List<JSONObject> publishedExams = new ArrayList<>();
    final List<JSONObject> bundles = new ArrayList<>();
    final Map<String, JSONArray> questionLogs = new HashMap<>();
    /** userId -> the user's daily study logs by their id ("date/contentType/content"). */
    final Map<String, Map<String, JSONObject>> studyLogs = new HashMap<>();
    /** The operator's set-up (operator.json); adId -> {played, clicked} as the apps report them. */
    final JSONObject setUp;
    final Map<String, JSONObject> adPlays = new HashMap<>();
    private int lastUserId;

    private MTestMServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.createContext("/thumbnails/", this::thumbnail);
        http.createContext("/site/", this::site);
        http.setExecutor(Executors.newCachedThreadPool());
        try (InputStream in = MTestMServer.class.getResourceAsStream("operator.json")) {
            setUp = new JSONObject(read(in));
            JSONObject author = new JSONObject(setUp.getJSONObject("author").toString()).put("password", UUID.randomUUID().toString());
            examOps.publishOperatorExams(register(author).getJSONObject("user"), setUp.getJSONArray("exams"));
        } catch (JSONException | Failure e) {
            throw new IOException("operator.json: " + e.getMessage(), e);
        }
    }

    /** Starts a server on the port (0 = a free one). */
    public static MTestMServer start(int port) throws IOException {
        MTestMServer server = new MTestMServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MTestMServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("MTestM replacement server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring("/api/".length());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        int status = 200;
        JSONObject response;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                host = exchange.getRequestHeaders().getFirst("Host");
                response = answer(operation, request, token);
            }
        } catch (Failure failure) {
            status = failure.status;
            response = error(failure.errorCode, failure.getMessage());
        } catch (JSONException e) {
            status = 400;
            response = error(0, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            response = error(0, "Server error: " + e);
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /thumbnails/<userId>: the user's picture, 404 when there is none. */
    private void thumbnail(HttpExchange exchange) throws IOException {
        String image;
        synchronized (this) {
            image = accountOps.thumbnails.get(exchange.getRequestURI().getPath().substring("/thumbnails/".length()));
        }
        byte[] body = image == null ? new byte[0] : java.util.Base64.getDecoder().decode(image);
        exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /site/<name>: a file of the operator's site (images, pages), 404 when there is none. */
    private void site(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/site/".length());
        InputStream in = name.contains("..") ? null : MTestMServer.class.getResourceAsStream("site/" + name);
        byte[] body = new byte[0];
        if (in != null)
            try (InputStream file = in) {
                body = file.readAllBytes();
            }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Copies of the set-up's records with their "/" addresses made whole on this server. */
    JSONArray onSite(JSONArray records) throws JSONException {
        JSONArray copies = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject copy = new JSONObject(records.getJSONObject(i).toString());
            for (String key : new String[]{"imageUrl", "webUrl", "url", "bannerUrl"})
                if (copy.optString(key).startsWith("/"))
                    copy.put(key, "http://" + host + copy.optString(key));
            copies.put(copy);
        }
        return copies;
    }

    JSONObject answer(String operation, JSONObject request, String token) throws Failure, JSONException {
        switch (operation) {
            case "account/register":
                return register(request);
            case "account/login":
                return login(request);
            case "account/logout":
                user(token);
                tokens.remove(token);
                return new JSONObject();
            case "account/info":
                return new JSONObject().put("user", user(token));
            case "app/daily":
                countAdPlays(request.optJSONArray("adPlays"));
                return daily().put("unreadNoticeCount", tokens.containsKey(token) ? accountOps.unreadNoticeCount(user(token).optString("userId")) : 0);
            case "exams/guessYouLike":
                return new JSONObject().put("exams", guessYouLike(token, request.optInt("offset"), request.optInt("count")));
            case "discovery/home":
                return discoveryHome();
            case "questionLogs/upload":
                return uploadQuestionLogs(user(token), request.getJSONArray("logs"));
            case "questionLogs/download":
                List<JSONObject> logs = new ArrayList<>(latestQuestionLogs(user(token)).values());
                logs.removeIf(log -> request.has("serverId") && !log.optString("serverId").equals(request.optString("serverId")));
                return new JSONObject().put("logs", new JSONArray(logs));
            case "studyLogs/upload":
                return uploadStudyLogs(user(token), request.getJSONArray("logs"));
            default:
                for (Ops ops : areas) {
                    JSONObject answer = ops.answer(operation, request, token);
                    if (answer != null)
                        return answer;
                }
                throw new Failure(404, 0, "Unknown operation: " + operation);
        }
    }

    /** The operations of one part of the app; answer() gives null for an operation it does not know. */
    interface Ops {
        JSONObject answer(String operation, JSONObject request, String token) throws Failure, JSONException;
    }

    final AccountOps accountOps = new AccountOps(this);
    final ExamOps examOps = new ExamOps(this);
    final GroupOps groupOps = new GroupOps(this);
    final UDBOps udbOps = new UDBOps(this);
    final AnswerOps answerOps = new AnswerOps(this);
    private final Ops[] areas = {accountOps, examOps, groupOps, udbOps, answerOps};

    /** The signed-in user of a token, else 401. */
    JSONObject user(String token) throws Failure {
        String userName = tokens.get(token);
        if (userName == null)
            throw new Failure(401, 0, "Please log in.");
        return users.get(userName);
    }

    private JSONObject register(JSONObject request) throws Failure, JSONException {
        String userName = request.optString("userName").trim();
        String password = request.optString("password");
        if (userName.isEmpty() || password.isEmpty())
            throw new Failure(400, 2, "The user name and the password are required.");
        String key = userName.toLowerCase();
        if (users.containsKey(key))
            throw new Failure(400, 1, "This user name is already registered.");
        JSONObject user = new JSONObject()
                .put("userId", String.valueOf(++lastUserId))
                .put("userName", userName)
                .put("name", request.optString("name"))
                .put("emailAddress", userName.contains("@") ? userName : "")
                .put("mobile", "")
                .put("desc", "")
                .put("pwdStrength", passwordStrength(password))
                .put("isPartner", false)
                .put("hasThumbnail", false)
                .put("created", System.currentTimeMillis() / 1000);
        users.put(key, user);
        passwordHashes.put(key, hash(key, password));
        return new JSONObject().put("user", user);
    }

    private JSONObject login(JSONObject request) throws Failure, JSONException {
        String key = request.optString("userName").trim().toLowerCase();
        String expected = passwordHashes.get(key);
        if (expected == null || !expected.equals(hash(key, request.optString("password"))))
            throw new Failure(400, 3, "Wrong user name or password.");
        String token = UUID.randomUUID().toString();
        tokens.put(token, key);
        return new JSONObject().put("token", token).put("user", users.get(key)).put("companies", new JSONArray());
    }

    /** Paid state (billing is not rebuilt: never paid), app version, ads, carousels, badges. */
    JSONObject daily() throws JSONException {
        return new JSONObject()
                .put("isPaid", 0).put("hadBeenPaid", 0).put("individualVip", 0)
                .put("vipExpired", 0).put("vipDaysLeft", 0)
                .put("payVipUserEnabled", 1).put("payAlipayEnabled", 0)
                .put("policyUpdateVersion", "").put("policyUpdateNote", "")
                .put("watchAdsPromoEnabled", 0)
                .put("unreadNoticeCount", 0).put("totalBadges", 0).put("isMourning", 0)
                .put("latestVersion", APP_LATEST_VERSION).put("latestVersionNote", "")
                .put("ads", onSite(setUp.getJSONArray("ads"))).put("carousels", onSite(setUp.getJSONArray("carousels")));
    }

    /** Adds the plays and taps of the in-house ads that an app reports ({adId, played, clicked}). */
    private void countAdPlays(JSONArray plays) throws JSONException {
        for (int i = 0; plays != null && i < plays.length(); i++) {
            JSONObject play = plays.getJSONObject(i);
            JSONObject count = adPlays.computeIfAbsent(play.optString("adId"), id -> new JSONObject());
            count.put("played", count.optInt("played") + play.optInt("played"))
                    .put("clicked", count.optInt("clicked") + play.optInt("clicked"));
        }
    }

    private JSONArray guessYouLike(String token, int offset, int count) {
        String userName = tokens.get(token);
        String userId = userName == null ? "" : users.get(userName).optString("userId");
        JSONArray exams = new JSONArray();
        int skipped = 0;
        for (JSONObject exam : byDownloads(publishedExams)) {
            if (exams.length() == count)
                break;
            if (exam.optString("authorId").equals(userId) || !ExamOps.listed(exam))
                continue;
            if (skipped++ >= offset)
                exams.put(exam);
        }
        return exams;
    }

    private JSONObject discoveryHome() throws JSONException {
        JSONArray hot = new JSONArray();
        JSONArray hotLevel = new JSONArray();
        for (JSONObject exam : byDownloads(publishedExams))
            if (ExamOps.listed(exam))
                (exam.optBoolean("isLevelExam") ? hotLevel : hot).put(exam);
        JSONArray top = new JSONArray();
        for (int i = publishedExams.size() - 1; i >= 0; i--)
            if (ExamOps.listed(publishedExams.get(i)))
                top.put(publishedExams.get(i));
        return new JSONObject().put("hotExams", hot).put("topExams", top).put("hotLevelExams", hotLevel)
                .put("hotBundles", new JSONArray(byDownloads(bundles)));
    }

    /** Keeps each uploaded study log in place of the one of the same id (a day's log of one content grows). */
    private JSONObject uploadStudyLogs(JSONObject user, JSONArray logs) throws JSONException {
        Map<String, JSONObject> kept = studyLogs.computeIfAbsent(user.optString("userId"), id -> new HashMap<>());
        for (int i = 0; i < logs.length(); i++)
            kept.put(logs.getJSONObject(i).optString("id"), logs.getJSONObject(i));
        return new JSONObject();
    }

    /** A log that leaves a flag out (wrong logs not included) keeps the question's flag from the log before, if that one has it. */
    private JSONObject uploadQuestionLogs(JSONObject user, JSONArray logs) throws JSONException {
        Map<String, JSONObject> latest = latestQuestionLogs(user);
        JSONArray kept = questionLogs.computeIfAbsent(user.optString("userId"), id -> new JSONArray());
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            JSONObject before = latest.get(log.optString("serverId") + "#" + log.optInt("questionNo"));
            for (String flag : new String[]{"wronged", "favorited", "noted", "mastered"})
                if (!log.has(flag) && before != null && before.has(flag))
                    log.put(flag, before.optBoolean(flag));
            if (before == null || log.optLong("time") >= before.optLong("time"))
                latest.put(log.optString("serverId") + "#" + log.optInt("questionNo"), log);
            kept.put(log);
        }
        return new JSONObject();
    }

    /** The latest uploaded question log of each question, by "serverId#questionNo". */
    private Map<String, JSONObject> latestQuestionLogs(JSONObject user) {
        JSONArray logs = questionLogs.get(user.optString("userId"));
        Map<String, JSONObject> latest = new java.util.LinkedHashMap<>();
        for (int i = 0; logs != null && i < logs.length(); i++) {
            String key = logs.optJSONObject(i).optString("serverId") + "#" + logs.optJSONObject(i).optInt("questionNo");
            if (!latest.containsKey(key) || logs.optJSONObject(i).optLong("time") >= latest.get(key).optLong("time"))
                latest.put(key, logs.optJSONObject(i));
        }
        return latest;
    }

    private static List<JSONObject> byDownloads(List<JSONObject> records) {
        List<JSONObject> sorted = new ArrayList<>(records);
        sorted.sort((a, b) -> Long.compare(b.optLong("downloaded"), a.optLong("downloaded")));
        return sorted;
    }

    /** 0 below 8 characters, else how many of lower case, upper case, digits and others it has. */
    static int passwordStrength(String password) {
        if (password.length() < 8)
            return 0;
        int classes = 0;
        classes += password.matches(".*[a-z].*") ? 1 : 0;
        classes += password.matches(".*[A-Z].*") ? 1 : 0;
        classes += password.matches(".*[0-9].*") ? 1 : 0;
        classes += password.matches(".*[^a-zA-Z0-9].*") ? 1 : 0;
        return classes;
    }

    static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int errorCode, String message) {
        try {
            return new JSONObject().put("errorCode", errorCode).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}

/*
 * Serves an in-memory portal over HTTPS on the loopback address at port 443, matching each
 * request's eduai_session cookie to a user that signIn registered and answering under the server's
 * lock. GET /api/v1/mobile/bootstrap returns memberships and an ES256 grant for the user's active
 * schools, valid for a day. Other paths need /api/v1/schools/<id>/ of a school where the user is
 * active. POST /mobile/actions appends a payload once per request id and bumps the school version,
 * rejecting a stale base_version with 409. GET prefers a per-user entry and filters arrays by the
 * query.
 */
package com.lorvavan.school.stubs;

import com.lorvavan.school.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the school portal server at BuildConfig.ORIGIN, for SchoolNetwork and OfflineVault.
 * It holds the users, memberships and school data of stubs/school-data.json in memory and serves
 * over https on 127.0.0.1:443: the mobile bootstrap with an ES256 offline grant signed with its
 * own key (whose public half the app holds as BuildConfig.OFFLINE_PUBLIC_KEY), the school data
 * paths, and the mobile actions. A session is an eduai_session cookie that signIn opens, as if
 * the user had signed in on the website.
 * Settings (see pom.xml): portal.data (the data file), portal.keystore (its TLS key, made by
 * tools/portal-tls.sh for the origin's host); clients reach it through a hosts file and a trust store.
 */
public class PortalServer implements AutoCloseable {
    private final JSONObject users, schools;
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> appliedRequests = new HashSet<>();
    private final KeyPair grantKey;
    private final HttpsServer server;

    public PortalServer() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("portal.data"))),
                StandardCharsets.UTF_8));
        users = data.getJSONObject("users");
        schools = data.getJSONObject("schools");
        grantKey = grantKey();
        KeyStore tls = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) { tls.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(tls, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    @Override public void close() { server.stop(0); }

    /** The stand-in's grant signing key; its public half is BuildConfig.OFFLINE_PUBLIC_KEY. */
    public static KeyPair grantKey() throws Exception {
        KeyFactory ec = KeyFactory.getInstance("EC");
        return new KeyPair(ec.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(BuildConfig.OFFLINE_PUBLIC_KEY))),
                ec.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(
                        "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCB2vgkeS5TxO7OeK8iNrmJNVg9zmdY3rQwxEKbAKqLzAQ=="))));
    }

    /** Opens a session for a user that the server holds; returns the cookie, "eduai_session=…". */
    public synchronized String signIn(String userId) {
        if (!users.has(userId)) throw new IllegalArgumentException("No such user");
        String session = new BigInteger(130, new SecureRandom()).toString(32);
        sessions.put(session, userId);
        return "eduai_session=" + session;
    }

    public synchronized void signOut(String cookie) { sessions.remove(cookie.substring(cookie.indexOf('=') + 1)); }

    /** What the server holds at a school's data path, as a copy. */
    public synchronized Object data(String schoolId, String path) throws Exception {
        return new JSONObject(schools.getJSONObject(schoolId).getJSONObject("data").toString()).opt(path);
    }

    /** The bootstrap packet of a user; the offline grant names the user's active schools. */
    protected synchronized JSONObject bootstrap(String userId) throws Exception {
        JSONObject user = users.getJSONObject(userId);
        JSONArray memberships = new JSONArray(), active = new JSONArray();
        JSONArray held = user.getJSONArray("memberships");
        for (int i = 0; i < held.length(); i++) {
            JSONObject m = held.getJSONObject(i), school = schools.getJSONObject(m.getString("school"));
            memberships.put(new JSONObject().put("status", m.getString("status")).put("role", m.getString("role"))
                    .put("school", new JSONObject().put("id", m.getString("school")).put("name", school.getString("name"))
                            .put("timezone", school.getString("timezone"))));
            if ("active".equals(m.getString("status"))) active.put(m.getString("school"));
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", BuildConfig.ORIGIN).put("aud", "eduai-android-offline")
                .put("purpose", "cached-authorized-data").put("sub", userId).put("iat", now).put("exp", now + 86400)
                .put("schools", active);
        return new JSONObject().put("user", new JSONObject().put("id", userId).put("name", user.getString("name")))
                .put("memberships", memberships).put("offline_grant", signGrant(grantKey, claims))
                .put("offline_public_key", Base64.getEncoder().encodeToString(grantKey.getPublic().getEncoded()));
    }

    /** A compact JWS: header {"alg":"ES256"}, the claims, and the raw r || s signature. */
    public static String signGrant(KeyPair key, JSONObject claims) throws Exception {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String body = url.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        byte[] der = signer.sign(), raw = new byte[64];
        int rLength = der[3], sLength = der[5 + rLength];
        copyInteger(der, 4, rLength, raw, 0);
        copyInteger(der, 6 + rLength, sLength, raw, 32);
        return body + "." + url.encodeToString(raw);
    }

    private static void copyInteger(byte[] der, int offset, int length, byte[] raw, int at) {
        int skip = Math.max(0, length - 32);
        System.arraycopy(der, offset + skip, raw, at + 32 - (length - skip), length - skip);
    }

    private void handle(HttpExchange exchange) {
        int status;
        Object body;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                Object[] answer = answer(exchange, new String(request, StandardCharsets.UTF_8));
                status = (Integer) answer[0];
                body = answer[1];
            }
        } catch (Exception e) {
            status = 400;
            body = detail("Bad request");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private Object[] answer(HttpExchange exchange, String request) throws Exception {
        String userId = sessions.get(session(exchange.getRequestHeaders().getFirst("Cookie")));
        if (userId == null) return new Object[] {401, detail("Not authenticated")};
        URI uri = exchange.getRequestURI();
        String[] parts = uri.getPath().split("/", 6);
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && uri.getPath().equals("/api/v1/mobile/bootstrap")) return new Object[] {200, bootstrap(userId)};
        if (parts.length < 6 || !uri.getPath().startsWith("/api/v1/schools/") || !schools.has(parts[4]))
            return new Object[] {404, detail("Not found")};
        String schoolId = parts[4], path = "/" + parts[5];
        if (!member(userId, schoolId)) return new Object[] {403, detail("Not a member of this school")};
        JSONObject school = schools.getJSONObject(schoolId);
        if (method.equals("POST") && path.equals("/mobile/actions"))
            return act(school, userId, new JSONObject(request));
        Object value = school.getJSONObject("data").opt(path + "@" + userId);
        if (value == null) value = school.getJSONObject("data").opt(path);
        if (!method.equals("GET") || value == null) return new Object[] {404, detail("Not found")};
        return new Object[] {200, value instanceof JSONArray ? filter((JSONArray) value, uri.getRawQuery()) : value};
    }

    /** Adds the payload to the school's list at the action's kind (a data path), once per request id. */
    private Object[] act(JSONObject school, String userId, JSONObject action) throws Exception {
        if (!userId.equals(action.getString("user_id"))) return new Object[] {403, detail("Not your change")};
        if (appliedRequests.contains(action.getString("request_id")))
            return new Object[] {200, new JSONObject().put("version", school.getString("version"))};
        if (!action.isNull("base_version") && !school.getString("version").equals(action.getString("base_version")))
            return new Object[] {409, detail("This changed online since you saved it. Review it online.")};
        JSONArray list = school.getJSONObject("data").optJSONArray(action.getString("kind"));
        if (list == null) return new Object[] {422, detail("Unknown change")};
        list.put(action.getJSONObject("payload"));
        appliedRequests.add(action.getString("request_id"));
        school.put("version", String.valueOf(Integer.parseInt(school.getString("version")) + 1));
        return new Object[] {201, new JSONObject().put("version", school.getString("version"))};
    }

    private boolean member(String userId, String schoolId) throws Exception {
        JSONArray held = users.getJSONObject(userId).getJSONArray("memberships");
        for (int i = 0; i < held.length(); i++)
            if (held.getJSONObject(i).getString("school").equals(schoolId)
                    && "active".equals(held.getJSONObject(i).getString("status"))) return true;
        return false;
    }

    /** Keeps the rows whose fields match every query parameter that they carry. */
    private static JSONArray filter(JSONArray rows, String query) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            boolean keep = true;
            if (row != null && query != null)
                for (String item : query.split("&")) {
                    String[] pair = item.split("=", 2);
                    if (row.has(pair[0]) && !row.get(pair[0]).toString().equals(pair.length > 1 ? pair[1] : "")) keep = false;
                }
            if (keep) out.put(rows.get(i));
        }
        return out;
    }

    private static String session(String cookies) {
        String session = null;
        if (cookies != null)
            for (String item : cookies.split(";"))
                if (item.trim().startsWith("eduai_session=")) session = item.trim().substring("eduai_session=".length());
        return session;
    }

    private static JSONObject detail(String message) {
        try {
            return new JSONObject().put("detail", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Talks to the school backend over HTTPS with the WebView's cookies, mirrors read responses into
 * an OfflineVault, and replays queued offline actions. Every network call goes through the static
 * request, which rejects URLs that fail UrlPolicy.trusted, does not follow redirects and caps
 * bodies at 2 MiB. prepare fetches the bootstrap packet once per session fingerprint so the vault
 * can map that session to an owner, and capture, warm and sync call it before they cache or send
 * anything. Before each vault write, the code hashes the live cookies again and compares the
 * result, so data fetched under one session is not stored after another session has signed in.
 * preparedFingerprint is the only mutable state, and renew clears it to force a fresh bootstrap.
 */
package com.lorvavan.school;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolNetwork {
    /**
     * body is the decoded UTF-8 text of the input stream, or of the error stream when status is
     * 400 or higher.
     */
    public static final class Result { public final int status; public final String body; Result(int status, String body) { this.status = status; this.body = body; } }
    /**
     * Holds the fingerprint last bootstrapped into the vault; an empty string means none yet.
     */
    private final OfflineVault vault; private String preparedFingerprint = "";

    public SchoolNetwork(OfflineVault vault) { this.vault = vault; }

    /**
     * A null cookie string or a runtime failure both become an empty string, so callers can split
     * and hash without null checks.
     */
    public static String cookies() { try { String value = CookieManager.getInstance().getCookie(BuildConfig.ORIGIN); return value == null ? "" : value; } catch (RuntimeException ignored) { return ""; } }
    /**
     * True only when the cookies contain the session cookie that fingerprint looks for.
     */
    public static boolean onlineCookie() { return !UrlPolicy.fingerprint(cookies()).isEmpty(); }

    public static Result request(String method, String url, String cookies, JSONObject body) throws Exception {
        if (!UrlPolicy.trusted(url)) throw new SecurityException("Untrusted API destination");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx comes back as a Result instead of being followed to another
        // host; timeouts are 8 s to connect and 20 s to read.
        conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(8000); conn.setReadTimeout(20000);
        conn.setRequestMethod(method); conn.setRequestProperty("Accept", "application/json");
        // Identity encoding keeps the body uncompressed, so the bytes read below are the text
        // itself.
        conn.setRequestProperty("Accept-Encoding", "identity"); conn.setRequestProperty("Origin", BuildConfig.ORIGIN);
        conn.setRequestProperty("Cookie", cookies); conn.setRequestProperty("User-Agent", "SchoolPortal-Android/1.0");
        if (body != null) { conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        // getErrorStream can return null, which yields an empty body.
        int status = conn.getResponseCode(); InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size check runs after each chunk, so at most one 8192-byte buffer beyond 2 MiB is
        // read before the IOException.
        if (in != null) { try (InputStream source = in) { byte[] buffer = new byte[8192]; int read; while ((read = source.read(buffer)) >= 0) { out.write(buffer, 0, read); if (out.size() > 2 * 1024 * 1024) throw new IOException("Response exceeds mobile cache limit"); } } }
        conn.disconnect(); return new Result(status, out.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * synchronized so concurrent callers cannot both fetch the bootstrap or interleave updates of
     * preparedFingerprint.
     */
    public synchronized void prepare(String cookies) throws Exception {
        if (!vault.unlocked()) return;
        String fingerprint = UrlPolicy.fingerprint(cookies);
        // Returns with no network call when there is no session cookie or this session is already
        // prepared.
        if (fingerprint.isEmpty() || fingerprint.equals(preparedFingerprint)) return;
        Result result = request("GET", BuildConfig.ORIGIN + "/api/v1/mobile/bootstrap", cookies, null);
        // A non-200 throws; capture and warm swallow it, and sync turns it into its generic
        // offline message.
        if (result.status != 200) throw new IOException("Sign in online to prepare offline access");
        // If the cookies changed during the request, the packet is dropped and preparedFingerprint
        // is left alone, so a later call tries again.
        if (!fingerprint.equals(UrlPolicy.fingerprint(cookies()))) return;
        vault.remember(new JSONObject(result.body), fingerprint); preparedFingerprint = fingerprint;
    }

    public void renew() { preparedFingerprint = ""; }

    /**
     * Caches a response the WebView already loaded, but only for cacheable URLs and only when the
     * vault knows an owner for this session.
     */
    public void capture(String url, String cookies, String body) {
        if (!vault.unlocked() || !UrlPolicy.cacheable(url)) return;
        try { prepare(cookies); String fingerprint = UrlPolicy.fingerprint(cookies); String owner = vault.owner(fingerprint);
            if (owner != null && fingerprint.equals(UrlPolicy.fingerprint(cookies()))) vault.cache(owner, url, body);
        } catch (Exception ignored) {}
    }

    /**
     * Non-200 responses and exceptions are dropped silently, so one failing endpoint does not stop
     * warm's loop.
     */
    private void fetch(String path, String cookies, String owner) {
        try { String url = BuildConfig.ORIGIN + path; Result result = request("GET", url, cookies, null);
            if (result.status == 200 && UrlPolicy.fingerprint(cookies).equals(UrlPolicy.fingerprint(cookies()))) vault.cache(owner, url, result.body);
        } catch (Exception ignored) {}
    }

    public void warm() {
        try {
            if (!vault.unlocked()) return;
            String cookies = cookies(); prepare(cookies); String owner = vault.owner(UrlPolicy.fingerprint(cookies)); if (owner == null) return;
            // classIds is shared across all memberships, so a class listed under several
            // memberships is fetched only once.
            JSONArray memberships = vault.packet(owner).getJSONArray("memberships"); Set<String> classIds = new HashSet<>();
            for (int i = 0; i < memberships.length(); i++) {
                JSONObject membership = memberships.getJSONObject(i); if (!"active".equals(membership.optString("status"))) continue;
                String schoolId = membership.getJSONObject("school").getString("id"); String role = membership.getString("role");
                // The date comes from the school's timezone, or UTC if none is given; its first
                // seven ISO characters give the year-month used for results.
                LocalDate today = ZonedDateTime.now(ZoneId.of(membership.getJSONObject("school").optString("timezone", "UTC"))).toLocalDate();
                String month = today.toString().substring(0, 7); String base = "/api/v1/schools/" + schoolId;
                for (String suffix : java.util.Arrays.asList("/announcements", "/todos", "/calendar/feed")) fetch(base + suffix, cookies, owner);
                if (role.equals("parent")) {
                    fetch(base + "/parent/children", cookies, owner);
                    Result children = request("GET", BuildConfig.ORIGIN + base + "/parent/children", cookies, null);
                    if (children.status == 200) { JSONArray array = new JSONArray(children.body); for (int j = 0; j < array.length(); j++) {
                        String childId = array.getJSONObject(j).getString("student_user_id"); fetch(base + "/parent/children/" + childId + "/overview", cookies, owner);
                        fetch(base + "/parent/children/" + childId + "/invoices", cookies, owner); fetch(base + "/results/performance?month=" + month + "&student_id=" + childId, cookies, owner);
                        // minusMonths(1) crosses year boundaries, so the first month of a year
                        // requests the last month of the previous year.
                        fetch(base + "/results/performance?month=" + today.minusMonths(1).toString().substring(0, 7) + "&student_id=" + childId, cookies, owner);
                    } }
                    // Parent memberships skip the class, student and staff fetches below.
                    continue;
                }
                for (String suffix : java.util.Arrays.asList("/classes/mine", "/assignments", "/materials", "/timetable/mine")) fetch(base + suffix, cookies, owner);
                if (role.equals("student")) {
                    fetch(base + "/attendance/me", cookies, owner);
                    fetch(base + "/results/performance?month=" + month, cookies, owner);
                    fetch(base + "/results/performance?month=" + today.minusMonths(1).toString().substring(0, 7), cookies, owner);
                    fetch(base + "/quizzes", cookies, owner);
                }
                if (role.equals("teacher") || role.equals("school_admin") || role.equals("student")) {
                    Result classes = request("GET", BuildConfig.ORIGIN + base + "/classes/mine", cookies, null);
                    if (classes.status == 200) { JSONArray array = new JSONArray(classes.body); for (int j = 0; j < array.length(); j++) {
                        // add returns false for an id already seen.
                        String classId = array.getJSONObject(j).getString("class_id"); if (!classIds.add(classId)) continue;
                        fetch(base + "/lessons?class_id=" + classId, cookies, owner); fetch(base + "/timetable?class_id=" + classId, cookies, owner);
                        // Only non-student roles fetch rosters and today's attendance session.
                        if (!role.equals("student")) { fetch(base + "/classes/" + classId + "/students", cookies, owner); fetch(base + "/attendance?class_id=" + classId + "&session_date=" + today, cookies, owner); }
                    } }
                }
                if (role.equals("principal") || role.equals("school_admin")) fetch(base + "/insights/admin-reports", cookies, owner);
            }
        } catch (Exception ignored) {}
    }

    public String sync() {
        try {
            // renew before prepare makes every sync fetch the bootstrap again, so the owner lookup
            // reflects the current session.
            if (!vault.unlocked()) return "Unlock offline storage to sync changes."; String cookies = cookies(); renew(); prepare(cookies);
            String owner = vault.owner(UrlPolicy.fingerprint(cookies)); if (owner == null) return "Sign in to the account that owns these pending changes.";
            JSONArray queue = vault.queue(owner); int synced = 0, reviewed = 0;
            for (int i = 0; i < queue.length(); i++) {
                // Entries not in the pending state are counted as reviewed without being sent.
                JSONObject action = queue.getJSONObject(i); if (!action.getString("state").equals("pending")) { reviewed++; continue; }
                // Checked before each POST; a switch mid-queue returns early and leaves later
                // actions pending.
                if (!UrlPolicy.fingerprint(cookies).equals(UrlPolicy.fingerprint(cookies()))) return "Account changed. Sync paused safely.";
                Result result = request("POST", BuildConfig.ORIGIN + "/api/v1/schools/" + action.getString("school") + "/mobile/actions", cookies, action.getJSONObject("body"));
                if (result.status >= 200 && result.status < 300) { vault.acknowledge(action.getJSONObject("body").getString("request_id")); synced++; }
                else if (result.status == 400 || result.status == 409 || result.status == 403 || result.status == 404 || result.status == 410 || result.status == 413 || result.status == 422) {
                    String detail; try { detail = new JSONObject(result.body).optString("detail", "Review this change online."); } catch (Exception parse) { detail = "Review this change online."; }
                    vault.conflict(action.getJSONObject("body").getString("request_id"), detail); reviewed++;
                }
                else return result.status == 401 ? "Session expired. Sign in again to synchronize." : "Backend unavailable. Your changes remain encrypted on this device.";
            }
            // For example, 3 sent and 1 conflict give "3 change(s) synchronized. 1 need review."
            return synced + " change(s) synchronized. " + reviewed + " need review.";
        } catch (Exception ignored) { return "Offline or storage locked. Pending changes were kept for the next connection."; }
    }
}

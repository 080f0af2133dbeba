/*
 * Static checks on URLs and cookies, used by the network layer and for navigation. trusted accepts
 * only HTTPS URLs on the configured origin's host; cacheable narrows those to a fixed set of
 * school API read endpoints. fingerprint turns the session cookie into a SHA-256 hex key for the
 * account. resumePath and dashboardPath reduce links to role-scoped relative paths, falling back
 * to "/select-workspace", and school and title derive a school id and a display label from an API
 * path.
 */
package com.lorvavan.school;

public final class UrlPolicy {
    private UrlPolicy() {}

    /**
     * An absolute URL on the origin is first reduced to path plus query, then checked by
     * resumePath; for example "/teacher/classes?school=<uuid>" becomes
     * "/teacher/dashboard?school=<uuid>".
     */
    public static String dashboardPath(String url) {
        if (url == null) return "/select-workspace";
        try {
            if (trusted(url)) {
                java.net.URI uri = java.net.URI.create(url);
                url = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
            String safe = resumePath(url); if (safe.equals("/select-workspace")) return safe;
            java.net.URI uri = java.net.URI.create(safe);
            // The path starts with "/", so element 1 of the split is the role segment.
            String role = uri.getPath().split("/")[1]; if (role.equals("founder")) return "/founder/dashboard";
            String query = uri.getRawQuery();
            // The first school= item wins; a value that is not a UUID throws and falls through to
            // the default.
            if (query != null) for (String item : query.split("&")) if (item.startsWith("school=")) return "/" + role + "/dashboard?school=" + java.util.UUID.fromString(item.substring(7)).toString();
        } catch (RuntimeException ignored) {}
        return "/select-workspace";
    }

    /**
     * Accepts only relative paths with no authority whose first segment is one of six roles;
     * anything containing "token=" is rejected outright.
     */
    public static String resumePath(String raw) {
        try {
            if (raw == null || raw.contains("token=")) return "/select-workspace";
            java.net.URI uri = java.net.URI.create(raw);
            // "//host/student/x" has an authority and is rejected; "/admin/x" fails the pattern.
            if (uri.isAbsolute() || uri.getRawAuthority() != null || !uri.getPath().matches("^/(student|teacher|parent|school|principal|founder)/.*$")) return "/select-workspace";
            return raw;
        } catch (RuntimeException error) { return "/select-workspace"; }
    }

    /**
     * null or unparseable input makes URI.create throw, which returns false; the port must be
     * absent or 443.
     */
    public static boolean trusted(String raw) {
        try {
            java.net.URI uri = java.net.URI.create(raw);
            java.net.URI origin = java.net.URI.create(BuildConfig.ORIGIN);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                && origin.getHost().equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException error) { return false; }
    }

    public static String fingerprint(String cookies) {
        try {
            String session = "";
            // The whole "name=value" item is hashed, and if the cookie appears more than once the
            // last one wins.
            for (String item : cookies.split(";")) if (item.trim().startsWith("eduai_session=")) session = item.trim();
            if (session.isEmpty()) return "";
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(session.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            StringBuilder value = new StringBuilder(); for (byte item : hash) value.append(String.format("%02x", item)); return value.toString();
        } catch (Exception error) { return ""; }
    }

    public static boolean cacheable(String raw) {
        if (!trusted(raw)) return false;
        String path = java.net.URI.create(raw).getPath();
        if (!path.startsWith("/api/v1/schools/")) return false;
        // No slash after the school id means there is no endpoint segment, so the URL is not
        // cacheable; the query string is ignored throughout.
        String tail = path.substring("/api/v1/schools/".length()); int slash = tail.indexOf('/'); if (slash < 0) return false; tail = tail.substring(slash);
        return tail.equals("/classes") || tail.equals("/classes/mine") || tail.matches("/classes/[0-9a-f-]{36}/students") || tail.equals("/lessons") || tail.equals("/assignments") || tail.matches("/assignments/[0-9a-f-]{36}") || tail.equals("/attendance") || tail.equals("/attendance/me") || tail.equals("/attendance/summary") || tail.equals("/results/performance") || tail.equals("/materials") || tail.equals("/timetable") || tail.equals("/timetable/mine") || tail.equals("/announcements") || tail.equals("/todos") || tail.equals("/calendar/feed") || tail.equals("/quizzes") || tail.equals("/parent/children") || tail.matches("/parent/children/[0-9a-f-]{36}/(overview|invoices)") || tail.equals("/insights/admin-reports");
    }

    public static String school(String raw) {
        try { String[] parts = java.net.URI.create(raw).getPath().split("/"); return parts.length > 4 && parts[3].equals("schools") ? parts[4] : ""; } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * Checks run in order and the first match wins, so "/classes/<id>/students" gives "Class
     * roster", not "Classes"; raw must parse as a URI, since there is no catch here.
     */
    public static String title(String raw) {
        String path = java.net.URI.create(raw).getPath();
        if (path.endsWith("/students")) return "Class roster";
        if (path.contains("/parent/children/") && path.endsWith("/overview")) return "Child progress";
        if (path.endsWith("/parent/children")) return "Your children";
        if (path.endsWith("/invoices")) return "Fee statement";
        if (path.contains("/attendance")) return "Attendance";
        if (path.contains("/results/")) return "Grades and results";
        if (path.contains("/classes")) return "Classes";
        if (path.contains("/assignments")) return "Homework";
        if (path.contains("/lessons")) return "Lessons";
        if (path.contains("/materials")) return "Learning materials";
        if (path.contains("/timetable")) return "Timetable";
        if (path.contains("/announcements")) return "School notices";
        if (path.contains("/quizzes")) return "Quizzes";
        if (path.contains("/todos")) return "Personal tasks";
        if (path.contains("/calendar")) return "Calendar";
        return "School report";
    }
}

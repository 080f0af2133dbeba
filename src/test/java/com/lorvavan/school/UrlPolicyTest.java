/*
 * Pins down by example the URL rules of UrlPolicy: which addresses count as the portal origin,
 * which paths are kept for resuming, which dashboard a page leads to, how the session cookie is
 * fingerprinted, and which school API URLs are cacheable, with their school id and title. It also
 * checks the WebView version floor of WebEnginePolicy.
 */
package com.lorvavan.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    private static final String SCHOOL = "/api/v1/schools/6f1c2a9e-0c7b-4a57-9a43-2f61d1a0b0c4";
    private static final String CLASS = "0a1b2c3d-0000-4000-8000-00000000abcd";

    @Test
    public void trustsOnlyTheOriginOverHttps() {
        assertTrue(UrlPolicy.trusted(BuildConfig.ORIGIN + "/student/dashboard"));
        // An upper-cased origin with the default https port written out still counts as trusted,
        // so scheme and host compare without case and :443 equals no port.
        assertTrue(UrlPolicy.trusted(BuildConfig.ORIGIN.toUpperCase() + ":443/x"));
        // Plain http, another port, user info before the host, a foreign host and null are each
        // rejected.
        assertFalse(UrlPolicy.trusted(BuildConfig.ORIGIN.replace("https", "http") + "/x"));
        assertFalse(UrlPolicy.trusted(BuildConfig.ORIGIN + ":8443/x"));
        assertFalse(UrlPolicy.trusted(BuildConfig.ORIGIN.replace("://", "://user@") + "/x"));
        assertFalse(UrlPolicy.trusted("https://evil.example/x"));
        assertFalse(UrlPolicy.trusted(null));
    }

    @Test
    public void resumesOnlyRelativeRolePathsWithoutTokens() {
        assertEquals("/teacher/assignments?id=4", UrlPolicy.resumePath("/teacher/assignments?id=4"));
        // Anything not kept falls back to /select-workspace: a path outside the role prefixes, a
        // protocol-relative or absolute URL, a token parameter, or null.
        assertEquals("/select-workspace", UrlPolicy.resumePath("/admin/panel"));
        assertEquals("/select-workspace", UrlPolicy.resumePath("//evil.example/student/x"));
        assertEquals("/select-workspace", UrlPolicy.resumePath(BuildConfig.ORIGIN + "/student/x"));
        assertEquals("/select-workspace", UrlPolicy.resumePath("/student/x?token=abc"));
        assertEquals("/select-workspace", UrlPolicy.resumePath(null));
    }

    @Test
    public void dashboardKeepsRoleAndFirstValidSchool() {
        String school = "6F1C2A9E-0C7B-4A57-9A43-2F61D1A0B0C4";
        // From an absolute URL only the role and the first school parameter survive, lowercased;
        // x=1 and the later school=z are dropped.
        assertEquals("/parent/dashboard?school=" + school.toLowerCase(),
                UrlPolicy.dashboardPath(BuildConfig.ORIGIN + "/parent/invoices?x=1&school=" + school + "&school=z"));
        // A founder path gets a dashboard with no school, while the student paths below fall back
        // when the school is missing or not a UUID.
        assertEquals("/founder/dashboard", UrlPolicy.dashboardPath("/founder/reports"));
        assertEquals("/select-workspace", UrlPolicy.dashboardPath("/student/home?school=not-a-uuid"));
        assertEquals("/select-workspace", UrlPolicy.dashboardPath("/student/home"));
        assertEquals("/select-workspace", UrlPolicy.dashboardPath(null));
    }

    @Test
    public void fingerprintHashesTheLastSessionCookie() throws Exception {
        // Only the last eduai_session pair is hashed, name included; %064x pads the hex because
        // BigInteger drops leading zero digits.
        String expected = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest
                .getInstance("SHA-256").digest("eduai_session=b".getBytes("UTF-8"))));
        assertEquals(expected, UrlPolicy.fingerprint("eduai_session=a; theme=dark; eduai_session=b"));
        assertEquals("", UrlPolicy.fingerprint("theme=dark"));
        assertEquals("", UrlPolicy.fingerprint(null));
    }

    @Test
    public void cacheableSchoolAndTitleReadTheApiPath() {
        String base = BuildConfig.ORIGIN + SCHOOL;
        assertTrue(UrlPolicy.cacheable(base + "/lessons?class_id=" + CLASS));
        assertTrue(UrlPolicy.cacheable(base + "/classes/" + CLASS + "/students"));
        assertTrue(UrlPolicy.cacheable(base + "/parent/children/" + CLASS + "/invoices"));
        assertFalse(UrlPolicy.cacheable(base + "/payments"));
        assertFalse(UrlPolicy.cacheable(base));
        // A school path on another host is not cacheable, so the host is checked as well as the
        // path.
        assertFalse(UrlPolicy.cacheable("https://evil.example" + SCHOOL + "/lessons"));
        assertEquals("6f1c2a9e-0c7b-4a57-9a43-2f61d1a0b0c4", UrlPolicy.school(base + "/todos"));
        assertEquals("", UrlPolicy.school(BuildConfig.ORIGIN + "/api/v1/users/x"));
        assertEquals("Class roster", UrlPolicy.title(base + "/classes/" + CLASS + "/students"));
        assertEquals("Child progress", UrlPolicy.title(base + "/parent/children/" + CLASS + "/overview"));
        assertEquals("Your children", UrlPolicy.title(base + "/parent/children"));
        assertEquals("Classes", UrlPolicy.title(base + "/classes/mine"));
        // The query string plays no part in the title.
        assertEquals("Grades and results", UrlPolicy.title(base + "/results/performance?month=2026-12"));
        assertEquals("School report", UrlPolicy.title(base + "/insights/admin-reports"));
    }

    @Test
    public void engineNeedsMajorVersion111() {
        // Version 111 passes and 110 fails; text with no leading number, or null, is unsupported.
        assertTrue(WebEnginePolicy.supported("111.0.5563.57"));
        assertFalse(WebEnginePolicy.supported("110.0.5481.153"));
        assertFalse(WebEnginePolicy.supported("beta"));
        assertFalse(WebEnginePolicy.supported(null));
    }
}

/*
 * Tests SchoolNetwork against PortalServer, with OfflineVault opened over AndroidKeyStoreStandIn
 * as in the vault tests. The server is subclassed so duringBootstrap runs in the middle of each
 * bootstrap response. That lets a test end or switch the session while prepare or sync is waiting
 * on it. signIn puts the server's cookie into CookieManager, where SchoolNetwork.cookies reads it.
 * owner maps that cookie's fingerprint back to the vault user.
 */
package com.lorvavan.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.lorvavan.school.stubs.AndroidKeyStoreStandIn;
import com.lorvavan.school.stubs.PortalServer;

import java.io.IOException;
import java.security.Security;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchoolNetworkTest {
    /**
     * User and class ids that the assertions expect PortalServer's data to contain.
     */
    private static final String STUDENT = "7e1d0c00-0000-4000-8000-0000000000a1";
    private static final String TEACHER = "7e1d0c00-0000-4000-8000-0000000000a2";
    private static final String PARENT = "7e1d0c00-0000-4000-8000-0000000000a3";
    private static final String CLASS_1 = "3b9f2a10-0000-4000-8000-0000000000c1";
    private static final String CLASS_2 = "3b9f2a10-0000-4000-8000-0000000000c2";
    private static final String BASE = BuildConfig.ORIGIN + "/api/v1/schools/" + OfflineVaultTest.SCHOOL;
    private PortalServer server;
    /**
     * No-op by default. Tests reassign it to change the session while a bootstrap response is
     * under way.
     */
    private Runnable duringBootstrap = () -> {};
    private OfflineVault vault;
    private SchoolNetwork network;

    @Before
    public void setUp() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        server = new PortalServer() {
            @Override protected JSONObject bootstrap(String userId) throws Exception {
                JSONObject packet = super.bootstrap(userId);
                duringBootstrap.run();
                return packet;
            }
        };
        vault = new OfflineVault(RuntimeEnvironment.getApplication());
        vault.open();
        network = new SchoolNetwork(vault);
    }

    @After
    public void tearDown() {
        // Shuts down the server started in setUp after each test.
        server.close();
    }

    private String signIn(String user) {
        String cookie = server.signIn(user);
        CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, cookie);
        return cookie;
    }

    /**
     * Resolves the vault user for whatever session cookie the CookieManager holds now.
     */
    private String owner() throws Exception {
        return vault.owner(UrlPolicy.fingerprint(SchoolNetwork.cookies()));
    }

    @Test
    public void requestCarriesTheSessionCookie() throws Exception {
        // onlineCookie is false with no cookie and true after sign-in. cookies returns exactly the
        // server's cookie string.
        assertFalse(SchoolNetwork.onlineCookie());
        String cookie = signIn(STUDENT);
        assertTrue(SchoolNetwork.onlineCookie());
        assertEquals(cookie, SchoolNetwork.cookies());
        SchoolNetwork.Result result = SchoolNetwork.request("GET", BuildConfig.ORIGIN + "/api/v1/mobile/bootstrap",
                SchoolNetwork.cookies(), null);
        assertEquals(200, result.status);
        assertEquals(STUDENT, new JSONObject(result.body).getJSONObject("user").getString("id"));
    }

    @Test
    public void requestRefusesUntrustedUrlsAndReadsErrorBodies() throws Exception {
        String cookie = signIn(STUDENT);
        // A host outside the trusted origin is refused before any request. Error statuses come
        // back as a Result holding the body rather than as an exception. An empty cookie gets 401.
        assertThrows(SecurityException.class, () -> SchoolNetwork.request("GET", "https://evil.example/x", cookie, null));
        SchoolNetwork.Result missing = SchoolNetwork.request("GET", BASE + "/payments", cookie, null);
        assertEquals(404, missing.status);
        assertEquals("Not found", new JSONObject(missing.body).getString("detail"));
        assertEquals(401, SchoolNetwork.request("GET", BASE + "/todos", "", null).status);
    }

    @Test
    public void prepareStoresTheBootstrapAndCaptureCachesPages() throws Exception {
        String cookie = signIn(STUDENT);
        // prepare stores the bootstrap packet under the cookie's fingerprint. capture then caches
        // the page body under that same fingerprint.
        network.prepare(cookie);
        assertEquals(STUDENT, owner());
        network.capture(BASE + "/todos", cookie, "[{\"title\":\"Read\"}]");
        assertEquals("[{\"title\":\"Read\"}]", vault.cached(UrlPolicy.fingerprint(cookie), BASE + "/todos"));
        // The first prepare after sign-out returns normally. After renew, the next prepare throws
        // IOException.
        server.signOut(cookie);
        network.prepare(cookie);
        network.renew();
        assertThrows(IOException.class, () -> network.prepare(cookie));
    }

    @Test
    public void prepareKeepsNothingWhenTheSessionChangesMidRequest() throws Exception {
        String cookie = signIn(STUDENT);
        duringBootstrap = () -> CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, server.signIn(TEACHER));
        // The CookieManager session changes to another user mid-request, so the bootstrap is
        // discarded and no account is stored.
        network.prepare(cookie);
        assertNull(vault.owner(UrlPolicy.fingerprint(cookie)));
        assertEquals(0, vault.accounts().length());
    }

    @Test
    public void warmCachesWhatAStudentReads() throws Exception {
        signIn(STUDENT);
        // warm fetches a student's pages, including lessons and timetable for CLASS_1, but not the
        // class roster. Each entry keeps the body under "text".
        network.warm();
        JSONObject entries = vault.entries(STUDENT);
        for (String path : new String[] {"/announcements", "/todos", "/calendar/feed", "/classes/mine", "/assignments",
                "/attendance/me", "/quizzes", "/lessons?class_id=" + CLASS_1, "/timetable?class_id=" + CLASS_1})
            assertTrue(path, entries.has(BASE + path));
        assertFalse(entries.has(BASE + "/classes/" + CLASS_1 + "/students"));
        assertEquals(1, new JSONArray(entries.getJSONObject(BASE + "/lessons?class_id=" + CLASS_1).getString("text")).length());
    }

    @Test
    public void warmFollowsAParentsChildrenAndATeachersClasses() throws Exception {
        signIn(PARENT);
        network.warm();
        JSONObject parent = vault.entries(PARENT);
        assertTrue(parent.has(BASE + "/parent/children/" + STUDENT + "/overview"));
        assertTrue(parent.has(BASE + "/parent/children/" + STUDENT + "/invoices"));
        assertFalse(parent.has(BASE + "/classes/mine"));
        signIn(TEACHER);
        network.warm();
        JSONObject teacher = vault.entries(TEACHER);
        // Today's date is taken in the same fixed zone as the attendance URL, so the key matches
        // whatever the local time zone is.
        String today = LocalDate.now(ZoneId.of("Africa/Nairobi")).toString();
        assertTrue(teacher.has(BASE + "/classes/" + CLASS_1 + "/students"));
        assertTrue(teacher.has(BASE + "/classes/" + CLASS_2 + "/students"));
        assertTrue(teacher.has(BASE + "/attendance?class_id=" + CLASS_1 + "&session_date=" + today));
        assertTrue(teacher.has(BASE + "/lessons?class_id=" + CLASS_2));
    }

    @Test
    public void syncSendsPendingActions() throws Exception {
        signIn(STUDENT);
        network.prepare(SchoolNetwork.cookies());
        vault.enqueue(STUDENT, OfflineVaultTest.SCHOOL, "/todos", new JSONObject().put("title", "Revise fractions"), "7");
        // The action is sent and acknowledged, the queue empties, and the server's list ends with
        // the new item.
        assertEquals("1 change(s) synchronized. 0 need review.", network.sync());
        assertEquals(0, vault.queue(STUDENT).length());
        JSONArray todos = (JSONArray) server.data(OfflineVaultTest.SCHOOL, "/todos");
        assertEquals("Revise fractions", todos.getJSONObject(todos.length() - 1).getString("title"));
    }

    @Test
    public void syncMarksConflictsAndStopsOnAnExpiredOrChangedSession() throws Exception {
        String cookie = signIn(STUDENT);
        network.prepare(cookie);
        // base_version "3" is stale on the server, so sync keeps the action as a conflict with an
        // explanatory error.
        vault.enqueue(STUDENT, OfflineVaultTest.SCHOOL, "/todos", new JSONObject().put("title", "Old"), "3");
        assertEquals("0 change(s) synchronized. 1 need review.", network.sync());
        JSONObject conflict = vault.queue(STUDENT).getJSONObject(0);
        assertEquals("conflict", conflict.getString("state"));
        assertTrue(conflict.getString("error").startsWith("This changed online"));

        vault.enqueue(STUDENT, OfflineVaultTest.SCHOOL, "/todos", new JSONObject().put("title", "New"), null);
        // The session ends during sync's bootstrap, so sync stops with the expiry message.
        duringBootstrap = () -> server.signOut(cookie);
        assertEquals("Session expired. Sign in again to synchronize.", network.sync());
        duringBootstrap = () -> {};
        network.prepare(signIn(STUDENT));
        // Switching to the teacher mid-bootstrap pauses sync. The new action at index 1 stays
        // pending behind the conflict at index 0.
        duringBootstrap = () -> CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, server.signIn(TEACHER));
        assertEquals("Account changed. Sync paused safely.", network.sync());
        assertEquals("pending", vault.queue(STUDENT).getJSONObject(1).getString("state"));
    }
}

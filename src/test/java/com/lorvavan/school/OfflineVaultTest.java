/*
 * Tests OfflineVault's encrypted store, GrantVerifier's checks on signed offline grants, and
 * GradeText's result wording. setUp replaces any registered AndroidKeyStore provider with
 * AndroidKeyStoreStandIn, gets a signing key pair from PortalServer and opens a new vault. A
 * packet joins a user, a grant signed over claims and the base64 public key. Grant tests change
 * one claim at a time so each refusal has a single cause. File tests rewrite offline-v1.gcm and
 * open a new vault over it.
 */
package com.lorvavan.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvavan.school.stubs.AndroidKeyStoreStandIn;
import com.lorvavan.school.stubs.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineVaultTest {
    /**
     * Only SCHOOL is listed in the claims' schools array, so OTHER_SCHOOL is never authorized.
     */
    static final String SCHOOL = "5a0c1e2f-1111-4aaa-8aaa-000000000001";
    static final String OTHER_SCHOOL = "5a0c1e2f-2222-4bbb-8bbb-000000000002";
    /**
     * Cache keys in these tests are full API URLs under this base.
     */
    private static final String BASE = BuildConfig.ORIGIN + "/api/v1/schools/" + SCHOOL;
    private KeyPair key;
    private Context context;
    private OfflineVault vault;

    @Before
    public void setUp() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        key = PortalServer.grantKey();
        context = RuntimeEnvironment.getApplication();
        vault = new OfflineVault(context);
        vault.open();
    }

    /**
     * Valid claims: iat 10 s ago, exp 3600 s ahead, one authorized school. The refused cases show
     * that an 86400 s lifetime and an iat 600 s in the future both fail.
     */
    private JSONObject claims(String user) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("iss", BuildConfig.ORIGIN).put("aud", "eduai-android-offline")
                .put("purpose", "cached-authorized-data").put("sub", user).put("iat", now - 10)
                .put("exp", now + 3600).put("schools", new JSONArray().put(SCHOOL));
    }

    /**
     * The packet's user id and the claims' sub are passed separately, so a mismatch can be built.
     */
    private JSONObject packet(String user, JSONObject claims) throws Exception {
        return new JSONObject().put("user", new JSONObject().put("id", user).put("name", "Asha"))
                .put("offline_grant", PortalServer.signGrant(key, claims))
                .put("offline_public_key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
    }

    private JSONObject packet(String user) throws Exception {
        return packet(user, claims(user));
    }

    /**
     * Location of the vault file in the no-backup directory.
     */
    private File file() {
        return new File(context.getNoBackupFilesDir(), "offline-v1.gcm");
    }

    @Test
    public void grantIsAcceptedWhenSignedForThisAppAndUser() throws Exception {
        // verify takes the packet and the current time in epoch seconds. It returns the claims
        // when every check passes.
        assertEquals("u1", GrantVerifier.verify(packet("u1"), System.currentTimeMillis() / 1000).getString("sub"));
    }

    @Test
    public void grantIsRefusedWhenChangedForeignOrOutOfTime() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair other = generator.generateKeyPair();
        // Signed by a different key, with the packet carrying that key too. Refusal shows that a
        // grant is not accepted just because it matches the packet's own public key.
        JSONObject otherKey = packet("u1").put("offline_grant", PortalServer.signGrant(other, claims("u1")))
                .put("offline_public_key", Base64.getEncoder().encodeToString(other.getPublic().getEncoded()));
        JSONObject changed = packet("u1");
        String grant = changed.getString("offline_grant");
        // Rewrites the first character of the part after the last '.', which is the signature
        // segment.
        changed.put("offline_grant", grant.substring(0, grant.lastIndexOf('.') + 1) + (grant.endsWith("A") ? "B" : "A")
                + grant.substring(grant.lastIndexOf('.') + 2));
        // Each entry breaks one rule: altered signature, other key, issuer, audience, purpose, sub
        // differing from the user id, expiry in the past, a 24 h lifetime, and an iat in the
        // future.
        JSONObject[] refused = {changed, otherKey,
                packet("u1", claims("u1").put("iss", "https://other.example")),
                packet("u1", claims("u1").put("aud", "web")),
                packet("u1", claims("u1").put("purpose", "sync")),
                packet("u1", claims("u2")),
                packet("u1", claims("u1").put("iat", now - 7200).put("exp", now - 1)),
                packet("u1", claims("u1").put("iat", now - 10).put("exp", now + 86400)),
                packet("u1", claims("u1").put("iat", now + 600))};
        for (JSONObject p : refused)
            assertThrows(SecurityException.class, () -> GrantVerifier.verify(p, now));
    }

    @Test
    public void gradeTextDescribesCachedResults() throws Exception {
        // Numbers lose trailing zeros (86.50 becomes 86.5, 18.0 becomes 18). Missing fields render
        // as "—", "No counted marks" and "N/A".
        JSONObject monthly = new JSONObject("{\"student_name\":\"Asha\",\"month\":\"2026-11\",\"obtained\":86.50,"
                + "\"total\":100,\"percentage\":86.5,\"grade\":\"A\"}");
        assertEquals("Asha · 2026-11", GradeText.heading(monthly));
        assertEquals("86.5 / 100 marks · 86.5% · Grade A", GradeText.summary(monthly));
        assertEquals("— / — marks · No counted marks · Grade N/A", GradeText.summary(new JSONObject()));
        assertEquals("18 / 20 marks · 90% · Grade A", GradeText.result(new JSONObject("{\"status\":\"scored\","
                + "\"marks_obtained\":18.0,\"total_marks\":20,\"counted_total\":20,\"percentage\":90,\"grade\":\"A\"}")));
        // An absent status needs no marks. A null percentage with counted_total present reads as
        // Pending.
        assertEquals("Absent · Excluded from percentage", GradeText.result(new JSONObject("{\"status\":\"absent\"}")));
        assertEquals("Pending · — · Grade N/A",
                GradeText.result(new JSONObject("{\"counted_total\":5,\"percentage\":null}")));
    }

    @Test
    public void vaultKeepsAccountsAndCacheAcrossOpens() throws Exception {
        // Remembering links fingerprint fp1 to u1. After lock, a new instance must read everything
        // back from disk.
        vault.remember(packet("u1"), "fp1");
        vault.cache("u1", BASE + "/announcements", "[{\"title\":\"Sports day\"}]");
        vault.lock();
        assertFalse(vault.unlocked());
        OfflineVault reopened = new OfflineVault(context);
        reopened.open();
        assertEquals("u1", reopened.owner("fp1"));
        assertNull(reopened.owner("fp2"));
        assertEquals("u1", reopened.accounts().getJSONObject(0).getString("id"));
        assertTrue(reopened.accounts().getJSONObject(0).getBoolean("valid"));
        assertEquals("u1", reopened.packet("u1").getJSONObject("user").getString("id"));
        assertTrue(reopened.entries("u1").has(BASE + "/announcements"));
        assertEquals("[{\"title\":\"Sports day\"}]", reopened.cached("fp1", BASE + "/announcements"));
        // forget removes both the account and its fingerprint link.
        reopened.forget("u1");
        assertNull(reopened.owner("fp1"));
        assertEquals(0, reopened.accounts().length());
    }

    @Test
    public void queueHoldsActionsUntilAcknowledgedOrInConflict() throws Exception {
        vault.remember(packet("u1"), "fp1");
        // The second action carries base_version "7" inside its body. Each body gets a request_id,
        // and acknowledge and conflict look actions up by that id.
        vault.enqueue("u1", SCHOOL, "/todos", new JSONObject().put("title", "Read"), null);
        vault.enqueue("u1", SCHOOL, "/todos", new JSONObject().put("title", "Write"), "7");
        JSONArray queue = vault.queue("u1");
        assertEquals(2, queue.length());
        assertEquals("pending", queue.getJSONObject(0).getString("state"));
        assertEquals("7", queue.getJSONObject(1).getJSONObject("body").getString("base_version"));
        // Acknowledge removes the action. Conflict keeps it but marks its state and stores the
        // message.
        vault.acknowledge(queue.getJSONObject(0).getJSONObject("body").getString("request_id"));
        vault.conflict(queue.getJSONObject(1).getJSONObject("body").getString("request_id"), "Changed online");
        queue = vault.queue("u1");
        assertEquals(1, queue.length());
        assertEquals("conflict", queue.getJSONObject(0).getString("state"));
        assertEquals("Changed online", queue.getJSONObject(0).getString("error"));
    }

    @Test
    public void openRefusesTamperedTruncatedAndOversizedFiles() throws Exception {
        vault.remember(packet("u1"), "fp1");
        byte[] saved = Files.readAllBytes(file().toPath());
        byte[] tampered = saved.clone();
        // Flipping one middle bit breaks AES-GCM authentication, so open fails. Any exception type
        // is accepted here.
        tampered[tampered.length / 2] ^= 1;
        Files.write(file().toPath(), tampered);
        assertThrows(Exception.class, () -> new OfflineVault(context).open());
        // A file cut to 28 bytes is refused with SecurityException in particular.
        Files.write(file().toPath(), java.util.Arrays.copyOf(saved, 28));
        assertThrows(SecurityException.class, () -> new OfflineVault(context).open());
        // 26214401 is one byte over 25 × 1,048,576. The vault refuses to open it and stays locked.
        try (RandomAccessFile big = new RandomAccessFile(file(), "rw")) { big.setLength(26214401); }
        OfflineVault oversized = new OfflineVault(context);
        assertThrows(SecurityException.class, oversized::open);
        assertFalse(oversized.unlocked());
    }

    @Test
    public void openRefusesAClockSetBack() throws Exception {
        // Writes a vault by hand in the layout open expects: gzipped JSON with accounts, queue and
        // clock_floor, encrypted with AES-GCM under the vault's key alias with the alias as AAD,
        // and the IV written before the ciphertext. clock_floor is one hour ahead, so the current
        // clock looks set back.
        JSONObject data = new JSONObject().put("accounts", new JSONObject()).put("queue", new JSONArray())
                .put("clock_floor", System.currentTimeMillis() + 3_600_000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(body)) { z.write(data.toString().getBytes(StandardCharsets.UTF_8)); }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) store.getKey(OfflineVault.ALIAS, null));
        cipher.updateAAD(OfflineVault.ALIAS.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cipher.getIV());
        out.write(cipher.doFinal(body.toByteArray()));
        Files.write(file().toPath(), out.toByteArray());
        SecurityException refused = assertThrows(SecurityException.class, () -> new OfflineVault(context).open());
        assertTrue(refused.getMessage().contains("backwards"));
    }

    @Test
    public void rememberRefusesASeventhAccount() throws Exception {
        // Six accounts fill the store and a seventh new user is refused. Remembering an existing
        // user again is allowed and links its new fingerprint.
        for (int i = 1; i <= 6; i++) vault.remember(packet("u" + i), "fp" + i);
        assertThrows(IllegalStateException.class, () -> vault.remember(packet("u7"), "fp7"));
        vault.remember(packet("u3"), "fp3-new");
        assertEquals("u3", vault.owner("fp3-new"));
    }

    @Test
    public void cacheKeepsTwentyAuthorizedCacheableEntries() throws Exception {
        vault.remember(packet("u1"), "fp1");
        // The payments path and a URL for an unauthorized school are both dropped without error,
        // leaving no entries.
        vault.cache("u1", BASE + "/payments", "{}");
        vault.cache("u1", BuildConfig.ORIGIN + "/api/v1/schools/" + OTHER_SCHOOL + "/todos", "[]");
        assertEquals(0, vault.entries("u1").length());
        // 21 entries with 2 ms pauses give distinct timestamps. The oldest, class_id=0, is evicted
        // to keep 20.
        for (int i = 0; i < 21; i++) {
            vault.cache("u1", BASE + "/lessons?class_id=" + i, "[" + i + "]");
            Thread.sleep(2);
        }
        JSONObject entries = vault.entries("u1");
        assertEquals(20, entries.length());
        assertFalse(entries.has(BASE + "/lessons?class_id=0"));
        assertTrue(entries.has(BASE + "/lessons?class_id=20"));
    }

    @Test
    public void forgetDropsTheAccountsQueueAndEnqueueNeedsAnAuthorizedSchool() throws Exception {
        vault.remember(packet("u1"), "fp1");
        vault.remember(packet("u2"), "fp2");
        // Enqueueing for a school missing from the grant throws. Forgetting u1 later empties only
        // u1's queue and leaves u2's action.
        assertThrows(SecurityException.class,
                () -> vault.enqueue("u1", OTHER_SCHOOL, "/todos", new JSONObject(), null));
        vault.enqueue("u1", SCHOOL, "/todos", new JSONObject(), null);
        vault.enqueue("u2", SCHOOL, "/todos", new JSONObject(), null);
        vault.forget("u1");
        assertEquals(0, vault.queue("u1").length());
        assertEquals(1, vault.queue("u2").length());
    }
}

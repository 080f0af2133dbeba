/*
 * Keeps offline accounts, cached pages and a shared queue of pending changes in one JSON document,
 * gzip-compressed and AES-GCM encrypted with an Android Keystore key that needs recent user
 * authentication. open must succeed first: it decrypts the file into the in-memory data field, and
 * lock drops that copy; most methods do nothing, return empty or throw while data is null. Each
 * mutating call rewrites the whole file through save. Account reads go through packet, which
 * rechecks the clock floor, boot count, an elapsed-time deadline and the grant signature, so a
 * cached grant stops working once expired or after a restart.
 */
package com.lorvavan.school;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android Keystore-encrypted, tamper-checked store for authorized offline data. */
public final class OfflineVault {
    /**
     * Keystore alias of the vault key; the same string is passed as GCM associated data when
     * encrypting and decrypting.
     */
    static final String ALIAS = "eduai.offline.v1";
    private final Context context;
    private final File file;
    /**
     * Decrypted vault contents, or null while locked; holds accounts keyed by user id, the queue,
     * and clock_floor.
     */
    private JSONObject data;

    public OfflineVault(Context c) {
        context = c.getApplicationContext();
        file = new File(c.getNoBackupFilesDir(), "offline-v1.gcm");
    }

    /**
     * Returns the key stored under ALIAS, or creates an AES-GCM key usable only for 300 seconds
     * after the user authenticates, limited to the device credential on Android 11 and later. New
     * biometric enrollments do not invalidate it. Without recent authentication, cipher init in
     * open or save fails and the vault stays locked.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            b.setUserAuthenticationParameters(300, KeyProperties.AUTH_DEVICE_CREDENTIAL);
        else
            b.setUserAuthenticationValidityDurationSeconds(300);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(b.build());
        return g.generateKey();
    }

    public synchronized boolean unlocked() {
        return data != null;
    }

    public synchronized void lock() {
        data = null;
    }

    /**
     * Any failure, including failed authentication or a bad tag, leaves the vault locked rather
     * than half-loaded.
     */
    public synchronized void open() throws Exception {
        try {
            openInternal();
        } catch (Exception e) {
            data = null;
            throw e;
        }
    }

    private void openInternal() throws Exception {
        // On first run, starts an empty document and writes it at once, so the encrypted file
        // exists from then on.
        if (!file.exists()) {
            data = new JSONObject().put("accounts", new JSONObject()).put("queue", new JSONArray());
            save();
            return;
        }
        // Rejects files shorter than 29 bytes (a 12-byte IV plus a 16-byte tag leaves less than
        // one data byte) or larger than 25 MiB, before reading them.
        if (file.length() > 26214400 || file.length() < 29) throw new SecurityException("Invalid offline vault");
        byte[] all;
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = in.read(chunk)) >= 0) buffer.write(chunk, 0, read);
            all = buffer.toByteArray();
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV that saveInternal wrote ahead of the ciphertext, and the
        // tag is 128 bits.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(all, 0, 12)));
        c.updateAAD("eduai.offline.v1".getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag before anything is inflated, so a modified or truncated file
        // throws here.
        try (GZIPInputStream inflated = new GZIPInputStream(new ByteArrayInputStream(
                c.doFinal(Arrays.copyOfRange(all, 12, all.length))))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = inflated.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                // Caps the inflated size at 32 MiB so a small compressed file cannot expand
                // without bound in memory.
                if (out.size() > 32 * 1024 * 1024) throw new SecurityException("Offline vault exceeds its limit");
            }
            data = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
        // clock_floor holds the latest wall-clock time seen at any save. A current time more than
        // a minute below it means the clock was set back, which would otherwise make expired
        // grants pass verify.
        if (System.currentTimeMillis() + 60000 < data.optLong("clock_floor", 0)) {
            data = null;
            throw new SecurityException("Device time moved backwards. Reconnect to verify access.");
        }
    }

    /**
     * As with open, a failed write drops the in-memory copy, so the caller must open again before
     * making more changes.
     */
    private void save() throws Exception {
        try {
            saveInternal();
        } catch (Exception e) {
            data = null;
            throw e;
        }
    }

    private void saveInternal() throws Exception {
        if (data == null) return;
        // Only raises clock_floor: with a floor of 1000 and a current time of 900 it stays 1000,
        // and with 1200 it becomes 1200.
        data.put("clock_floor", Math.max(data.optLong("clock_floor"), System.currentTimeMillis()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(body)) {
            z.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode leaves the Keystore to choose a fresh IV for each save; getIV reads it back
        // for the file header.
        c.init(Cipher.ENCRYPT_MODE, key());
        c.updateAAD("eduai.offline.v1".getBytes(StandardCharsets.UTF_8));
        // The old vault is replaced only by the rename, after the new bytes are written and synced
        // to the temp file.
        File temp = new File(file.getParentFile(), "offline-v1.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(c.getIV());
            out.write(c.doFinal(body.toByteArray()));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) throw new IOException("Could not save encrypted offline data");
    }

    /**
     * Verifies the grant, then stores or replaces the account under the grant's sub; a new id is
     * refused once six accounts exist, and an existing account keeps its cached entries. The boot
     * count and an elapsed-realtime deadline equal to the grant's remaining life are recorded for
     * packet; e.g. 3600 seconds left stores elapsedRealtime plus 3,600,000 ms.
     */
    public synchronized void remember(JSONObject packet, String fingerprint) throws Exception {
        if (data == null) return;
        JSONObject grant = GrantVerifier.verify(packet, System.currentTimeMillis() / 1000);
        String id = grant.getString("sub");
        JSONObject accounts = data.getJSONObject("accounts");
        JSONObject account = accounts.optJSONObject(id);
        if (account == null && accounts.length() >= 6)
            throw new IllegalStateException("Remove an offline account before caching another");
        if (account == null) account = new JSONObject().put("entries", new JSONObject());
        accounts.put(id, account.put("packet", packet).put("fingerprint", fingerprint)
                .put("boot", Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1))
                .put("elapsed_deadline", SystemClock.elapsedRealtime() + Math.max(0,
                        grant.getLong("exp") * 1000 - System.currentTimeMillis())));
        save();
    }

    /**
     * Returns the id whose stored fingerprint matches; packet rethrows if that account's grant is
     * no longer usable, so a match comes back only while it is valid. An empty fingerprint never
     * matches.
     */
    public synchronized String owner(String fingerprint) throws Exception {
        if (data == null || fingerprint.isEmpty()) return null;
        JSONObject accounts = data.getJSONObject("accounts");
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            String id = it.next();
            if (fingerprint.equals(accounts.getJSONObject(id).optString("fingerprint"))) {
                packet(id);
                return id;
            }
        }
        return null;
    }

    /**
     * Lists every stored account with its user object and a valid flag; packet failures are
     * caught, so expired or restarted accounts still appear, marked invalid.
     */
    public synchronized JSONArray accounts() throws Exception {
        JSONArray out = new JSONArray();
        if (data == null) return out;
        JSONObject stored = data.getJSONObject("accounts");
        for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject packet = stored.getJSONObject(id).getJSONObject("packet");
            boolean valid;
            try {
                packet(id);
                valid = true;
            } catch (Exception e) {
                valid = false;
            }
            out.put(new JSONObject().put("id", id).put("user", packet.getJSONObject("user")).put("valid", valid));
        }
        return out;
    }

    /**
     * The stored boot count must equal the current one, and the elapsed-realtime deadline must
     * still lie ahead. Elapsed time keeps counting whatever the wall clock says, while a restart
     * resets it, so the two are checked together. An unknown id throws from getJSONObject.
     */
    public synchronized JSONObject packet(String id) throws Exception {
        if (data == null) throw new SecurityException("Unlock offline storage first");
        if (System.currentTimeMillis() + 60000 < data.optLong("clock_floor", 0))
            throw new SecurityException("Reconnect to verify device time");
        JSONObject account = data.getJSONObject("accounts").getJSONObject(id);
        if (account.optInt("boot", -2) != Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1) || account.optLong("elapsed_deadline", 0) <= SystemClock.elapsedRealtime())
            throw new SecurityException("Reconnect to renew offline access after a phone restart or expired grant");
        JSONObject packet = account.getJSONObject("packet");
        GrantVerifier.verify(packet, System.currentTimeMillis() / 1000);
        return packet;
    }

    /**
     * Skips silently a text over 128 KiB in UTF-8, a URL UrlPolicy rejects, or a school not in the
     * grant's schools list, while an unusable grant throws from packet.
     */
    public synchronized void cache(String id, String url, String text) throws Exception {
        if (data == null || text.getBytes(StandardCharsets.UTF_8).length > 131072 ||
                !UrlPolicy.cacheable(url)) return;
        JSONArray schools = GrantVerifier.verify(packet(id), System.currentTimeMillis() / 1000)
                .getJSONArray("schools");
        boolean authorized = false;
        for (int i = 0; i < schools.length(); i++)
            if (schools.getString(i).equals(UrlPolicy.school(url))) authorized = true;
        if (!authorized) return;
        JSONObject entries = data.getJSONObject("accounts").getJSONObject(id).getJSONObject("entries");
        entries.put(url, new JSONObject().put("url", url).put("text", text)
                .put("saved_at", System.currentTimeMillis()));
        // Keeps at most 20 entries per account by dropping the one with the smallest saved_at each
        // pass; caching the same URL again replaces its entry and refreshes its time.
        while (entries.length() > 20) {
            String oldest = null; long time = Long.MAX_VALUE;
            for (Iterator<String> it = entries.keys(); it.hasNext(); ) {
                String key = it.next(); long saved = entries.getJSONObject(key).getLong("saved_at");
                if (saved < time) { time = saved; oldest = key; }
            }
            entries.remove(oldest);
        }
        save();
    }

    public synchronized JSONObject entries(String id) throws Exception {
        packet(id);
        // Returns a deep copy through a JSON round trip, so callers cannot alter the stored
        // entries.
        return new JSONObject(data.getJSONObject("accounts").getJSONObject(id)
                .getJSONObject("entries").toString());
    }

    public synchronized String cached(String fingerprint, String url) throws Exception {
        String id = owner(fingerprint); if (id == null) return null;
        JSONObject entry = entries(id).optJSONObject(url); return entry == null ? null : entry.getString("text");
    }

    /**
     * Adds a pending change after checking that the school is in the grant. The queue is shared by
     * all accounts and holds at most 100 items in total, and the random request_id is what
     * acknowledge and conflict later match on.
     */
    public synchronized void enqueue(String id, String school, String type, JSONObject payload,
                                     String baseVersion) throws Exception {
        JSONArray schools = GrantVerifier.verify(packet(id), System.currentTimeMillis() / 1000)
                .getJSONArray("schools");
        boolean authorized = false;
        for (int i = 0; i < schools.length(); i++) if (school.equals(schools.getString(i))) authorized = true;
        if (!authorized) throw new SecurityException("Choose an authorized school");
        JSONArray queue = data.getJSONArray("queue");
        if (queue.length() >= 100) throw new IllegalStateException("Sync or remove pending changes before adding more");
        JSONObject body = new JSONObject().put("request_id", UUID.randomUUID().toString())
                .put("user_id", id).put("kind", type).put("payload", payload)
                .put("base_version", baseVersion == null ? JSONObject.NULL : baseVersion);
        queue.put(new JSONObject().put("body", body).put("school", school).put("state", "pending")
                .put("queued_at", System.currentTimeMillis()));
        save();
    }

    /**
     * Returns copies of this user's queue items in insertion order, or an empty array while
     * locked.
     */
    public synchronized JSONArray queue(String id) throws Exception {
        JSONArray all = new JSONArray();
        if (data == null) return all;
        JSONArray stored = data.getJSONArray("queue");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.getJSONObject(i);
            if (id.equals(item.getJSONObject("body").getString("user_id")))
                all.put(new JSONObject(item.toString()));
        }
        return all;
    }

    public synchronized void acknowledge(String requestId) throws Exception {
        if (data == null) return;
        JSONArray queue = data.getJSONArray("queue");
        // Walks backwards so that removing an index does not skip the item after it.
        for (int i = queue.length() - 1; i >= 0; i--)
            if (requestId.equals(queue.getJSONObject(i).getJSONObject("body").getString("request_id")))
                queue.remove(i);
        save();
    }

    public synchronized void conflict(String requestId, String message) throws Exception {
        if (data == null) return;
        JSONArray queue = data.getJSONArray("queue");
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (requestId.equals(item.getJSONObject("body").getString("request_id")))
                item.put("state", "conflict").put("error", message);
        }
        save();
    }

    /**
     * A null id wipes every account and the whole queue; any other id removes that one account and
     * only its queued changes.
     */
    public synchronized void forget(String id) throws Exception {
        if (data == null) return;
        if (id == null) data.put("accounts", new JSONObject()).put("queue", new JSONArray());
        else {
            data.getJSONObject("accounts").remove(id);
            JSONArray queue = data.getJSONArray("queue");
            for (int i = queue.length() - 1; i >= 0; i--)
                if (id.equals(queue.getJSONObject(i).getJSONObject("body").getString("user_id")))
                    queue.remove(i);
        }
        save();
    }
}

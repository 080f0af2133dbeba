/*
 * Checks an offline grant. verify splits the packet's offline_grant token into three base64url
 * parts, checks its ES256 signature against the bundled public key, then checks issuer, audience,
 * purpose, subject and time window before returning the claims. The token carries its signature as
 * raw r and s halves, while the Java Signature API expects DER, so der and integer rebuild that
 * encoding first. verify reports each failed check as a SecurityException.
 */
package com.lorvavan.school;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

/** Verifies signed offline grants. */
public final class GrantVerifier {
    private GrantVerifier() {}

    /**
     * Encodes one unsigned big-endian half as a DER INTEGER. Leading zero bytes are dropped,
     * keeping at least one, and a zero byte is prepended when the top bit is set so the value is
     * not read as negative; e.g. 32 bytes starting 0x9A become tag 0x02, length 33, then 0x00 and
     * the 32 bytes.
     */
    static byte[] integer(byte[] raw) throws Exception {
        int i = 0;
        while (i < raw.length - 1 && raw[i] == 0) i++;
        raw = Arrays.copyOfRange(raw, i, raw.length);
        if ((raw[0] & 0x80) != 0) {
            byte[] prefixed = new byte[raw.length + 1];
            System.arraycopy(raw, 0, prefixed, 1, raw.length);
            raw = prefixed;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(raw.length);
        out.write(raw);
        return out.toByteArray();
    }

    /** Converts a 64-byte raw ECDSA signature (r || s) to DER. */
    static byte[] der(byte[] signature) throws Exception {
        if (signature.length != 64) throw new SecurityException("Invalid signature size");
        byte[] r = integer(Arrays.copyOfRange(signature, 0, 32));
        byte[] s = integer(Arrays.copyOfRange(signature, 32, 64));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        // A single length byte suffices here because each encoded INTEGER is at most 35 bytes, so
        // the sum stays within 70.
        out.write(r.length + s.length);
        out.write(r);
        out.write(s);
        return out.toByteArray();
    }

    /** @return grant payload; throws SecurityException if the result must be ignored. */
    public static JSONObject verify(JSONObject packet, long now) throws Exception {
        String[] jwt = packet.getString("offline_grant").split("\\.", -1);
        if (jwt.length != 3) throw new SecurityException("Invalid offline authorization");
        Base64.Decoder d = Base64.getUrlDecoder();
        JSONObject header = new JSONObject(new String(d.decode(jwt[0]), StandardCharsets.UTF_8));
        if (!"ES256".equals(header.optString("alg")))
            throw new SecurityException("Unsupported signature");
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
                .decode(BuildConfig.OFFLINE_PUBLIC_KEY))));
        s.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!s.verify(der(d.decode(jwt[2])))) throw new SecurityException("Offline authorization was modified");
        JSONObject c = new JSONObject(new String(d.decode(jwt[1]), StandardCharsets.UTF_8));
        if (!BuildConfig.ORIGIN.equals(c.optString("iss")) || !"eduai-android-offline".equals(
                c.optString("aud")) || !"cached-authorized-data".equals(c.optString("purpose")) ||
                !packet.getJSONObject("user").getString("id").equals(c.optString("sub")))
            throw new SecurityException("Offline authorization does not match this account");
        long issued = c.getLong("iat"), expires = c.getLong("exp");
        // Allows 60 seconds of clock skew on the issue time, and rejects grants that have expired,
        // whose expiry is not after issue, or that span more than one day (86400 seconds).
        if (expires <= now || issued > now + 60 || expires - issued > 86400 || expires <= issued)
            throw new SecurityException("Reconnect and sign in to renew offline access");
        return c;
    }
}

/*
 * Registers a provider named AndroidKeyStore whose AES KeyGenerator writes each new key into one
 * static map under the spec's alias, and whose KeyStore only reads that map, so keys outlive
 * instances but not the process.
 */
package com.lorvavan.school.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the Android Keystore, a device part that Robolectric lacks. A security provider
 * named AndroidKeyStore with what OfflineVault calls: a KeyStore that loads with null and answers
 * containsAlias and getKey, and an AES KeyGenerator, initialised with a KeyGenParameterSpec, whose
 * key is kept under the spec's alias. Keys live in this process's memory, not in secure hardware.
 * Install it with Security.addProvider(new AndroidKeyStoreStandIn()).
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            if (!(params instanceof KeyGenParameterSpec)) throw new IllegalArgumentException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialised");
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads with null");
        }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        /**
         * The returned key is a SecretKeySpec that exposes its raw bytes, unlike Android Keystore
         * keys, whose material cannot be read out.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        /**
         * Listing, deleting and storing entries throw here, whereas the Android Keystore supports
         * aliases() and deleteEntry.
         */
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }

        @Override public int engineSize() { throw new UnsupportedOperationException(); }

        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }

        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }

        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }

        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}

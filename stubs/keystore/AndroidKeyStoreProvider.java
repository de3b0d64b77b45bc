// Stands in for the device's AndroidKeyStore: an in-memory JCA provider of that name (KeyStore, AES
// KeyGenerator, EC KeyPairGenerator reading KeyGenParameterSpec). Registered by the host (tests, start
// example) through install(), never by app code.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Key> keys = new ConcurrentHashMap<>();
    static final Map<String, Certificate> certs = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Added last, so the plain algorithm names used below resolve to the JDK's (or Conscrypt's) own. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }

        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = certs.get(alias);
            return c == null ? null : new Certificate[]{c};
        }

        public Certificate engineGetCertificate(String alias) { return certs.get(alias); }

        public Date engineGetCreationDate(String alias) { return null; }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, key);
            if (chain != null && chain.length > 0) certs.put(alias, chain[0]);
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("unsupported");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) { certs.put(alias, cert); }

        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
            certs.remove(alias);
        }

        public Enumeration<String> engineAliases() {
            Set<String> all = new LinkedHashSet<>(keys.keySet());
            all.addAll(certs.keySet());
            return Collections.enumeration(all);
        }

        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias) || certs.containsKey(alias); }

        public int engineSize() { return Collections.list(engineAliases()).size(); }

        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }

        public boolean engineIsCertificateEntry(String alias) { return !keys.containsKey(alias) && certs.containsKey(alias); }

        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : certs.entrySet()) if (e.getValue().equals(cert)) return e.getKey();
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }

        public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;

        protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = g.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;

        public void initialize(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                if (spec.getAlgorithmParameterSpec() != null) g.initialize(spec.getAlgorithmParameterSpec());
                else g.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                KeyPair kp = g.generateKeyPair();
                certs.put(spec.getKeystoreAlias(), selfSigned(kp, spec));
                keys.put(spec.getKeystoreAlias(), kp.getPrivate());
                return kp;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    /** A self-signed X.509 certificate for the key's public half, with the spec's subject, serial and validity. */
    static Certificate selfSigned(KeyPair kp, KeyGenParameterSpec spec) throws Exception {
        byte[] algId = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        byte[] name = spec.getCertificateSubject().getEncoded();
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] validity = der(0x30, der(0x17, utc.format(spec.getCertificateNotBefore()).getBytes("US-ASCII")),
                der(0x17, utc.format(spec.getCertificateNotAfter()).getBytes("US-ASCII")));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{2})), der(0x02, spec.getCertificateSerialNumber().toByteArray()),
                algId, name, validity, name, kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        byte[] cert = der(0x30, tbs, algId, der(0x03, bits));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p, 0, p.length);
        byte[] len = BigInteger.valueOf(body.size()).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (body.size() < 128) out.write(body.size());
        else {
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }
}

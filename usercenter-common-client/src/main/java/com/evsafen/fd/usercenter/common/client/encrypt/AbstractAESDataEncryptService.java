package com.evsafen.fd.usercenter.common.client.encrypt;

import com.evsafen.fd.usercenter.common.client.config.EncryptConfig;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES service: the secret key is the first keySize bits of the config key, hashed first with
 * hashAlgorithm when one is set. With an ivSize, each encryption draws a random IV of that many bytes
 * and puts it before the cipher text, where decryption reads it back. Failures are logged and give
 * null. Subclasses supply the conversions between T, V and raw bytes.
 */
public abstract class AbstractAESDataEncryptService<T, V> implements DataEncryptService<T, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAESDataEncryptService.class);
    /**
     * One generator, shared by all instances, draws every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptConfig encryptConfig;

    @Override
    public V encrypt(T origin) {
        try {
            final Cipher cipher = Cipher.getInstance(encryptConfig.cipherAlgorithm());
            // With ivSize 0 the array is empty, nothing is prefixed and init leaves out the IV
            // parameter.
            byte[] iv = new byte[encryptConfig.ivSize()];
            RANDOM.nextBytes(iv);
            init(cipher, Cipher.ENCRYPT_MODE, encryptConfig.encryptKey(), iv);
            byte[] encrypted = cipher.doFinal(convertOrigin(origin));
            // Layout is IV then cipher text, e.g. 16 + 16 bytes for one CBC block; decrypt reads
            // the IV from the front, so both must keep this order.
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return convertEncryptResult(result);
        } catch (Exception e) {
            LOGGER.error("aes encrypt error!", e);
            return null;
        }
    }

    @Override
    public T decrypt(V data) {
        try {
            final Cipher cipher = Cipher.getInstance(encryptConfig.cipherAlgorithm());
            byte[] bytes = convertData(data);
            int ivSize = encryptConfig.ivSize();
            // The first ivSize bytes are the IV. Input shorter than ivSize makes the doFinal
            // length negative, which throws and gives null.
            init(cipher, Cipher.DECRYPT_MODE, encryptConfig.decryptKey(), Arrays.copyOf(bytes, ivSize));
            return convertDecryptResult(cipher.doFinal(bytes, ivSize, bytes.length - ivSize));
        } catch (Exception e) {
            LOGGER.error("aes decrypt error!", e);
            return null;
        }
    }

    private void init(Cipher cipher, int mode, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(restoreKey(key), encryptConfig.keyAlgorithm());
        // Modes such as ECB take no IV, so an empty IV initializes with the key alone.
        if (iv.length > 0) {
            cipher.init(mode, secretKey, new IvParameterSpec(iv));
        } else {
            cipher.init(mode, secretKey);
        }
    }

    /**
     * The key bytes for keySize bits; too short a key fails.
     */
    private byte[] restoreKey(byte[] keyBytes) throws Exception {
        String hashAlgorithm = encryptConfig.hashAlgorithm();
        byte[] material = hashAlgorithm == null || hashAlgorithm.isEmpty() ? keyBytes
                : MessageDigest.getInstance(hashAlgorithm).digest(keyBytes);
        // A SHA-256 digest has 32 bytes, enough for keySize up to 256. Without a hash, the raw key
        // must be at least keySize / 8 bytes long.
        int length = encryptConfig.keySize() / 8;
        if (material.length < length) {
            throw new IllegalArgumentException("The key has " + material.length * 8 + " bits, " + encryptConfig.keySize() + " needed");
        }
        return Arrays.copyOf(material, length);
    }

    protected abstract T convertDecryptResult(byte[] bytes);

    protected abstract byte[] convertData(V data);

    protected abstract V convertEncryptResult(byte[] bytes);

    protected abstract byte[] convertOrigin(T origin);

    public EncryptConfig getEncryptConfig() {
        return encryptConfig;
    }

    public void setEncryptConfig(EncryptConfig encryptConfig) {
        this.encryptConfig = encryptConfig;
    }
}

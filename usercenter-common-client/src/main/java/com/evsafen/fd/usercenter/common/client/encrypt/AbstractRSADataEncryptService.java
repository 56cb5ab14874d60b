/*
 * Encrypts values of type T into values of type V and back with RSA. Subclasses supply four byte
 * conversions, and encrypt and decrypt pass those bytes through a javax.crypto Cipher keyed from
 * the EncryptConfig. The config must be set through setEncryptConfig before any call. It gives the
 * cipher and key algorithm names and the encoded key bytes, which restorePrivateKey and
 * restorePublicKey turn into key objects on every call. encrypt keys the cipher with the private
 * key from encryptKey and decrypt with the public key from decryptKey. generateKeyBytes produces
 * encoded key pairs in the formats the restore methods read.
 */
package com.evsafen.fd.usercenter.common.client.encrypt;

import com.evsafen.fd.usercenter.common.client.config.EncryptConfig;
import com.evsafen.fd.usercenter.common.client.config.KeyPairStore;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRSADataEncryptService<T, V> implements DataEncryptService<T, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRSADataEncryptService.class);

    /**
     * Read on every encrypt, decrypt and key restore call; while it is unset, encrypt and decrypt
     * return null because the resulting NullPointerException lands in their catch.
     */
    private EncryptConfig encryptConfig;

    @Override
    public V encrypt(T origin) {
        // Any exception from the subclass conversion, key restore or the cipher is logged and
        // turned into a null result rather than thrown, so callers must check for null.
        try {
            // A new Cipher is created on each call, so no cipher state is shared between calls or
            // threads.
            final Cipher cipher = Cipher.getInstance(encryptConfig.cipherAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, restorePrivateKey(encryptConfig.encryptKey()));
            return convertEncryptResult(cipher.doFinal(convertOrigin(origin)));
        } catch (Exception e) {
            LOGGER.error("rsa encrypt error!", e);
            return null;
        }
    }

    @Override
    public T decrypt(V data) {
        // Mirrors encrypt: the subclass turns V into bytes, the public key restored from
        // decryptKey opens them, and the plain bytes become T; any exception gives null.
        try {
            final Cipher cipher = Cipher.getInstance(encryptConfig.cipherAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, restorePublicKey(encryptConfig.decryptKey()));
            return convertDecryptResult(cipher.doFinal(convertData(data)));
        } catch (Exception e) {
            LOGGER.error("rsa decrypt error!", e);
            return null;
        }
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

    /**
     * 恢复得到公钥
     *
     * @param keyBytes
     * @return
     */
    public PublicKey restorePublicKey(byte[] keyBytes) {
        // Expects X.509 encoded bytes, the format getEncoded returns for the public key in
        // generateKeyBytes.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
        try {
            // Only NoSuchAlgorithmException and InvalidKeySpecException become null here; other
            // runtime exceptions, such as one from an unset config, reach the caller.
            KeyFactory factory = KeyFactory.getInstance(encryptConfig.keyAlgorithm());
            return factory.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOGGER.error("rsa restore public key error!", e);
            return null;
        }
    }

    /**
     * 恢复得到私钥
     *
     * @param keyBytes
     * @return
     */
    public PrivateKey restorePrivateKey(byte[] keyBytes) {
        // Expects PKCS#8 encoded bytes, the format getEncoded returns for the private key in
        // generateKeyBytes.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);
        try {
            KeyFactory factory = KeyFactory.getInstance(encryptConfig.keyAlgorithm());
            return factory.generatePrivate(pkcs8EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOGGER.error("rsa restore private key error!", e);
            return null;
        }
    }

    /**
     * 生成密钥对
     *
     * @param keySize      密钥大小
     * @param keyAlgorithm 密钥算法
     * @return
     */
    public static KeyPairStore generateKeyBytes(int keySize, String keyAlgorithm) {
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm);
            // keySize is the modulus length in bits, for example 2048; a size the provider rejects
            // throws InvalidParameterException, which this catch does not handle.
            keyPairGenerator.initialize(keySize);
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // The casts assume keyAlgorithm yields RSA keys; any other algorithm ends in a
            // ClassCastException that is not caught.
            final RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
            final RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
            // The private key bytes come first in the KeyPairStore constructor and the public key
            // bytes second.
            return new KeyPairStore(privateKey.getEncoded(), publicKey.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("rsa generate key bytes error!", e);
        }
        return null;
    }
}

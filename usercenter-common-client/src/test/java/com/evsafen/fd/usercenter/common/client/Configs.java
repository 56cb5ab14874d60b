/*
 * Builds the encryption config entries that the client tests write to config files, and the
 * text-to-Base64 services over them. rsa and aes make fresh random keys on every call.
 * writeEncryptConfig stores a main and a backup entry as JSON through write, and rsaServices plus
 * textBuilder turn a stored file into services.
 */
package com.evsafen.fd.usercenter.common.client;

import static org.junit.Assert.assertTrue;

import com.evsafen.common.util.JSON;
import com.evsafen.fd.usercenter.common.client.config.EncryptConfigItem;
import com.evsafen.fd.usercenter.common.client.config.KeyPairStore;
import com.evsafen.fd.usercenter.common.client.config.WConfigEncryptConfig;
import com.evsafen.fd.usercenter.common.client.config.WConfigEncryptConfigSelector;
import com.evsafen.fd.usercenter.common.client.encrypt.AbstractRSADataEncryptService;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServcieSupplierBuilder;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServiceSupplier;
import com.evsafen.fd.wconfig.client.conf.support.UpdateConfig;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Keys, config entries and converters shared by the client tests.
 */
class Configs {
    static final String APP = "usercenter";

    /**
     * Uses the URL-safe Base64 alphabet; textBuilder and the tests decode with the matching URL
     * decoder.
     */
    static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    /**
     * Makes a fresh 1024-bit pair on each call, where the private key encrypts and the public key
     * decrypts, so entries from two calls cannot read each other's cipher text.
     */
    static EncryptConfigItem rsa() {
        KeyPairStore keys = AbstractRSADataEncryptService.generateKeyBytes(1024, "RSA");
        EncryptConfigItem item = new EncryptConfigItem();
        item.setKeyAlgorithm("RSA");
        item.setCipherAlgorithm("RSA/ECB/PKCS1Padding");
        item.setEncryptKey(base64(keys.getPrivateKey()));
        item.setDecryptKey(base64(keys.getPublicKey()));
        return item;
    }

    /**
     * Encrypt and decrypt keys are the same random keyBytes bytes. The AES service reads keySize
     * as bits and ivSize as bytes.
     */
    static EncryptConfigItem aes(String cipher, int keySize, int ivSize, String hash, int keyBytes) {
        byte[] key = new byte[keyBytes];
        new SecureRandom().nextBytes(key);
        EncryptConfigItem item = new EncryptConfigItem();
        item.setKeyAlgorithm("AES");
        item.setCipherAlgorithm(cipher);
        item.setHashAlgorithm(hash);
        item.setKeySize(keySize);
        item.setIvSize(ivSize);
        item.setEncryptKey(base64(key));
        item.setDecryptKey(base64(key));
        return item;
    }

    static EncryptConfigItem aes() {
        // A 32-byte key hashed with SHA-256 gives a 32-byte digest, and its first 16 bytes (128
        // bits) become the AES key. CBC takes the 16-byte IV.
        return aes("AES/CBC/PKCS5Padding", 128, 16, "SHA-256", 32);
    }

    static void write(String file, String data) throws Exception {
        // Blocks until the update finishes and fails the test if it did not succeed, so the file
        // is in place before any reader is built.
        assertTrue(UpdateConfig.get(APP, file).update(data, "dev").get().isSuccess());
    }

    static void writeEncryptConfig(String file, EncryptConfigItem main, EncryptConfigItem backup) throws Exception {
        WConfigEncryptConfig config = new WConfigEncryptConfig();
        config.setMainConfig(main);
        config.setBackupConfig(backup);
        write(file, JSON.writeValueAsString(config));
    }

    /**
     * RSA services over a new pair of RSA entries written to the given config file.
     */
    static DataEncryptServiceSupplier<String, String> rsaServices(String file) throws Exception {
        writeEncryptConfig(file, rsa(), rsa());
        // Two separate RSA entries mean main and backup each decrypt only their own output.
        return textBuilder().encryptConfigSelector(new WConfigEncryptConfigSelector(APP, file)).buildRSA();
    }

    /**
     * Text in, URL-safe Base64 cipher text out.
     */
    static DataEncryptServcieSupplierBuilder<String, String> textBuilder() {
        // Text goes in as UTF-8 bytes and cipher text comes out as URL-safe Base64; decryption
        // reverses both steps.
        return DataEncryptServcieSupplierBuilder.<String, String>create()
                .convertOriginFunction(text -> text.getBytes(StandardCharsets.UTF_8))
                .convertEncryptResultFunction(Configs::base64)
                .convertDataFunction(data -> Base64.getUrlDecoder().decode(data))
                .convertDecryptResultFunction(bytes -> new String(bytes, StandardCharsets.UTF_8));
    }
}

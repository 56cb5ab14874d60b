/*
 * Sets up RSA encryption from generated keys, builds string encrypt and decrypt services on it,
 * and sends an encrypted phone number through a user client whose remote call always throws. Data
 * flows from the selector, which holds the main and backup configs and tells a listener when they
 * change, to the service supplier built on that selector. The supplier's main service encrypts the
 * phone number, and the same supplier is given to the client. The counters read at the end are
 * named with the example. prefix the client config returns.
 */
package com.evsafen.fd.example;

import com.evsafen.common.metrics.Metrics;
import com.evsafen.fd.usercenter.common.client.CommonUserClient;
import com.evsafen.fd.usercenter.common.client.CommonUserClientBuilder;
import com.evsafen.fd.usercenter.common.client.config.EncryptConfigItem;
import com.evsafen.fd.usercenter.common.client.config.KeyPairStore;
import com.evsafen.fd.usercenter.common.client.config.WConfigEncryptConfigSelector;
import com.evsafen.fd.usercenter.common.client.encrypt.AbstractRSADataEncryptService;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServcieSupplierBuilder;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServiceSupplier;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Makes RSA keys, publishes them as the encryption config of usercenter/encrypt.json, and asks a
 * client whose remote user centre is down: the answer comes from the local decryption.
 */
public class UserCenterExample {

    /**
     * The encrypt key is the private key and the decrypt key the public one, each as URL-safe
     * Base64, so data encrypted here is decrypted with the public key.
     */
    private static WConfigEncryptConfigSelector.EncryptConfigAdaptor rsa(KeyPairStore keys) {
        EncryptConfigItem item = new EncryptConfigItem();
        item.setKeyAlgorithm("RSA");
        item.setCipherAlgorithm("RSA/ECB/PKCS1Padding");
        item.setEncryptKey(Base64.getUrlEncoder().encodeToString(keys.getPrivateKey()));
        item.setDecryptKey(Base64.getUrlEncoder().encodeToString(keys.getPublicKey()));
        return new WConfigEncryptConfigSelector.EncryptConfigAdaptor(item);
    }

    public static void main(String[] args) {
        // The selector works on the encrypt.json config of usercenter.
        WConfigEncryptConfigSelector selector = new WConfigEncryptConfigSelector("usercenter", "encrypt.json");
        // The listener receives the main and backup configs and prints the cipher algorithm of
        // each.
        selector.addConfigChangeListener((main, backup) ->
                System.out.println("config changed: main " + main.cipherAlgorithm() + ", backup " + backup.cipherAlgorithm()));
        // Main and backup get two separately generated 1024-bit RSA key pairs.
        boolean updated = selector.updateConfig(rsa(AbstractRSADataEncryptService.generateKeyBytes(1024, "RSA")),
                rsa(AbstractRSADataEncryptService.generateKeyBytes(1024, "RSA")));
        System.out.println("config updated: " + updated);

        // The four functions make a round trip: text is encrypted as UTF-8 bytes and returned as
        // URL-safe Base64, and decryption reverses both steps.
        DataEncryptServiceSupplier<String, String> services = DataEncryptServcieSupplierBuilder.<String, String>create()
                .encryptConfigSelector(selector)
                .convertOriginFunction(text -> text.getBytes(StandardCharsets.UTF_8))
                .convertEncryptResultFunction(bytes -> Base64.getUrlEncoder().encodeToString(bytes))
                .convertDataFunction(text -> Base64.getUrlDecoder().decode(text))
                .convertDecryptResultFunction(bytes -> new String(bytes, StandardCharsets.UTF_8))
                .buildRSA();
        // Only the main service encrypts here, so the result is Base64 of the RSA output under the
        // main key pair.
        String encryptedPhone = services.getMain().encrypt("13800000000");
        System.out.println("encrypted phone: " + encryptedPhone);

        // The remote client throws on every request, so the answer can only come from the client's
        // local path.
        CommonUserClient<String, String> client = CommonUserClientBuilder.<String, String, String, String>create()
                .remoteCommonUserClient(request -> {
                    throw new IllegalStateException("user centre unreachable");
                })
                .dataEncryptServiceSupplier(services)
                .convertRequestFunction(request -> request)
                .convertDecryptFunction(phone -> "user with phone " + phone.trim())
                .errorQueryFunction(request -> "unknown user")
                .commonClientConfig(() -> "example.")
                .build("usercenter", "client.mock");
        System.out.println("query answered: " + client.queryUserInfo(encryptedPhone));
        // Both counters are looked up by name alone, with the example. prefix given to the client.
        System.out.println("remote failures: " + Metrics.counter("example.remoteQueryUserInfoException").get().getCount()
                + ", local answers: " + Metrics.counter("example.localQueryUserInfo").get().getCount());
    }
}

/*
 * Checks the config selector and the RSA and AES services built from it. The selector reads an
 * entry file, writes new entries back to disk and calls its listeners. Each service must
 * round-trip text and give null for a wrong key or broken data, and AES must draw a fresh IV per
 * encryption.
 */
package com.evsafen.fd.usercenter.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.fd.usercenter.common.client.config.EncryptConfig;
import com.evsafen.fd.usercenter.common.client.config.EncryptConfigItem;
import com.evsafen.fd.usercenter.common.client.config.WConfigEncryptConfigSelector;
import com.evsafen.fd.usercenter.common.client.config.WConfigEncryptConfigSelector.EncryptConfigAdaptor;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptService;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServiceSupplier;
import com.evsafen.fd.wconfig.client.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class EncryptionTest {

    /**
     * The sample text must change under encryption and come back unchanged.
     */
    private static void assertRoundTrip(DataEncryptService<String, String> service) {
        String encrypted = service.encrypt("13800000000");
        assertNotEquals("13800000000", encrypted);
        assertEquals("13800000000", service.decrypt(encrypted));
    }

    @Test
    public void selectorReadsWritesBackAndTellsListeners() throws Exception {
        Configs.writeEncryptConfig("selector.json", Configs.rsa(), Configs.rsa());
        WConfigEncryptConfigSelector selector = new WConfigEncryptConfigSelector(Configs.APP, "selector.json");
        assertEquals("RSA", selector.mainConfig().keyAlgorithm());
        AtomicReference<EncryptConfig> told = new AtomicReference<>();
        // The listener keeps only the backup entry it is told of, which is checked after the
        // update.
        selector.addConfigChangeListener((main, backup) -> told.set(backup));

        EncryptConfigItem main = Configs.aes();
        assertTrue(selector.updateConfig(new EncryptConfigAdaptor(main), new EncryptConfigAdaptor(Configs.aes())));
        assertEquals("AES/CBC/PKCS5Padding", selector.mainConfig().cipherAlgorithm());
        // The selector hands back the key as raw bytes, so it is Base64-encoded again to compare
        // with the stored text.
        assertEquals(main.getEncryptKey(), Configs.base64(selector.mainConfig().encryptKey()));
        assertEquals(16, told.get().ivSize());
        String file = new String(Files.readAllBytes(Configuration.file(Configs.APP, "selector.json").toPath()), StandardCharsets.UTF_8);
        // The new key must reach the file on disk, not only the selector in memory.
        assertTrue(file.contains("\"encryptKey\":\"" + main.getEncryptKey() + "\""));
    }

    @Test
    public void rsaAndAesSuppliersRoundTripAndGiveNullOnWrongKeyOrDamage() throws Exception {
        DataEncryptServiceSupplier<String, String> rsa = Configs.rsaServices("rsa.json");
        assertRoundTrip(rsa.getMain());
        assertRoundTrip(rsa.getBackup());
        // Main and backup hold separate key pairs, so the backup cannot decrypt the main's output
        // and gives null.
        assertNull(rsa.getBackup().decrypt(rsa.getMain().encrypt("secret")));

        Configs.writeEncryptConfig("aes.json", Configs.aes(), Configs.aes());
        DataEncryptServiceSupplier<String, String> aes = Configs.textBuilder()
                .encryptConfigSelector(new WConfigEncryptConfigSelector(Configs.APP, "aes.json")).buildAES();
        assertRoundTrip(aes.getMain());
        assertRoundTrip(aes.getBackup());
        assertNull(aes.getBackup().decrypt(aes.getMain().encrypt("secret")));
        // AAAA decodes to 3 bytes, fewer than the 16-byte IV. The IV is zero-padded and doFinal is
        // asked for 3 - 16 = -13 bytes, which throws, so decrypt logs the error and returns null.
        assertNull(aes.getMain().decrypt("AAAA"));
    }

    @Test
    public void aesKeyAndIvHandling() {
        DataEncryptService<String, String> cbc = Configs.textBuilder().buildAES(new EncryptConfigAdaptor(Configs.aes()));
        String first = cbc.encrypt("same text");
        // A random IV per call makes equal plain texts encrypt differently.
        assertNotEquals(first, cbc.encrypt("same text"));
        // The 9 UTF-8 bytes pad to one 16-byte block, which follows the 16-byte IV.
        assertEquals(16 + 16, Base64.getUrlDecoder().decode(first).length);
        assertEquals("same text", cbc.decrypt(first));

        DataEncryptService<String, String> shortKey = Configs.textBuilder()
                .buildAES(new EncryptConfigAdaptor(Configs.aes("AES/CBC/PKCS5Padding", 128, 16, "", 8)));
        assertNull(shortKey.encrypt("same text"));
    }
}

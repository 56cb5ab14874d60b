/*
 * Describes one key set: its algorithms, raw key bytes, key and IV sizes, and a from/to time
 * range.
 */
package com.evsafen.fd.usercenter.common.client.config;

import java.util.Date;

public interface EncryptConfig {
    String keyAlgorithm();

    String cipherAlgorithm();

    byte[] encryptKey();

    byte[] decryptKey();

    String hashAlgorithm();

    int keySize();

    int ivSize();

    Date fromTime();

    Date toTime();
}

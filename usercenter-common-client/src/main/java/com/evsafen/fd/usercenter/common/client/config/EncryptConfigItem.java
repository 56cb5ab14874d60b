/*
 * Holds the settings of one encryption entry as a plain mutable bean. Each field is written only
 * by its setter and read back unchanged, with no checks or conversion. A field that was never set
 * keeps Java's default: null for the text and date fields, 0 for the two sizes.
 */
package com.evsafen.fd.usercenter.common.client.config;

import java.util.Date;

/**
 * One entry of the encryption config file; the keys are URL-safe Base64 text.
 */
public class EncryptConfigItem {
    private String keyAlgorithm;
    private String cipherAlgorithm;
    private String encryptKey;
    private String decryptKey;
    private String hashAlgorithm;
    /**
     * keySize and ivSize stay 0 until set, and nothing here checks that they are positive.
     */
    private int keySize;
    private int ivSize;
    /**
     * fromTime and toTime keep the Date object handed to the setter, not a copy. A caller that
     * later changes that object therefore changes this item as well.
     */
    private Date fromTime;
    private Date toTime;

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public void setCipherAlgorithm(String cipherAlgorithm) {
        this.cipherAlgorithm = cipherAlgorithm;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getDecryptKey() {
        return decryptKey;
    }

    public void setDecryptKey(String decryptKey) {
        this.decryptKey = decryptKey;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public int getIvSize() {
        return ivSize;
    }

    public void setIvSize(int ivSize) {
        this.ivSize = ivSize;
    }

    public Date getFromTime() {
        return fromTime;
    }

    public void setFromTime(Date fromTime) {
        this.fromTime = fromTime;
    }

    public Date getToTime() {
        return toTime;
    }

    public void setToTime(Date toTime) {
        this.toTime = toTime;
    }
}

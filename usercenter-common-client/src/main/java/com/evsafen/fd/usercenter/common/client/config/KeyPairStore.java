package com.evsafen.fd.usercenter.common.client.config;

/**
 * The encoded keys of one generated pair: PKCS#8 private key and X.509 public key.
 */
public class KeyPairStore {
    /**
     * The arrays are kept as given, not copied, so caller and store share them.
     */
    private final byte[] privateKey;
    private final byte[] publicKey;

    public KeyPairStore(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}

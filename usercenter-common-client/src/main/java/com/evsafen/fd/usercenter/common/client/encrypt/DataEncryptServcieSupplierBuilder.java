/*
 * Turns four conversion functions and an EncryptConfigSelector into a main and backup pair of
 * encryption services. The setters store their arguments and return the builder. buildAES or
 * buildRSA then asks the selector for its main and backup configs and wraps one anonymous service
 * subclass per config in a DataEncryptServiceSupplier. The anonymous subclasses read the builder's
 * fields each time they convert. As a result, both services share one set of functions, and later
 * setter calls also reach services already built.
 */
package com.evsafen.fd.usercenter.common.client.encrypt;

import com.evsafen.fd.usercenter.common.client.config.EncryptConfig;
import com.evsafen.fd.usercenter.common.client.config.EncryptConfigSelector;

import java.util.function.Function;

public class DataEncryptServcieSupplierBuilder<T, V> {

    /**
     * Needed only by the no-argument build methods, which throw NullPointerException if it is
     * unset.
     */
    private EncryptConfigSelector encryptConfigSelector;

    /**
     * None of the four functions is checked at build time; each must be set before its conversion
     * runs, and for an RSA service a missing one shows up as a null result from encrypt or
     * decrypt.
     */
    private Function<byte[], T> convertDecryptResultFunction;

    private Function<V, byte[]> convertDataFunction;

    private Function<byte[], V> convertEncryptResultFunction;

    private Function<T, byte[]> convertOriginFunction;

    /**
     * T and V come from the call site's target type or explicit type arguments; at the head of a
     * call chain without either, they are inferred as Object.
     */
    public static <T, V> DataEncryptServcieSupplierBuilder<T, V> create() {
        return new DataEncryptServcieSupplierBuilder<>();
    }

    public DataEncryptServcieSupplierBuilder<T, V> encryptConfigSelector(EncryptConfigSelector encryptConfigSelector) {
        this.encryptConfigSelector = encryptConfigSelector;
        return this;
    }

    public DataEncryptServcieSupplierBuilder<T, V> convertDecryptResultFunction(Function<byte[], T> convertDecryptResultFunction) {
        this.convertDecryptResultFunction = convertDecryptResultFunction;
        return this;
    }

    public DataEncryptServcieSupplierBuilder<T, V> convertDataFunction(Function<V, byte[]> convertDataFunction) {
        this.convertDataFunction = convertDataFunction;
        return this;
    }

    public DataEncryptServcieSupplierBuilder<T, V> convertEncryptResultFunction(Function<byte[], V> convertEncryptResultFunction) {
        this.convertEncryptResultFunction = convertEncryptResultFunction;
        return this;
    }

    public DataEncryptServcieSupplierBuilder<T, V> convertOriginFunction(Function<T, byte[]> convertOriginFunction) {
        this.convertOriginFunction = convertOriginFunction;
        return this;
    }

    /**
     * Builds two AES services, main from mainConfig and backup from backupConfig, both sharing
     * this builder's functions.
     */
    public DataEncryptServiceSupplier<T, V> buildAES() {
        return new DataEncryptServiceSupplier<>(
                buildAES(encryptConfigSelector.mainConfig()),
                buildAES(encryptConfigSelector.backupConfig()));
    }

    /**
     * Same as buildAES but with RSA services; each config must hold the key bytes and algorithm
     * names that the RSA service reads.
     */
    public DataEncryptServiceSupplier<T, V> buildRSA() {
        return new DataEncryptServiceSupplier<>(
                buildRSA(encryptConfigSelector.mainConfig()),
                buildRSA(encryptConfigSelector.backupConfig()));
    }

    public DataEncryptService<T, V> buildAES(EncryptConfig encryptConfig) {
        // The anonymous class refers to this builder's fields, not copies of them, so it keeps the
        // builder reachable and sees any later setter calls.
        AbstractAESDataEncryptService<T, V> service = new AbstractAESDataEncryptService<T, V>() {
            @Override
            protected T convertDecryptResult(byte[] bytes) {
                return convertDecryptResultFunction.apply(bytes);
            }

            @Override
            protected byte[] convertData(V data) {
                return convertDataFunction.apply(data);
            }

            @Override
            protected V convertEncryptResult(byte[] bytes) {
                return convertEncryptResultFunction.apply(bytes);
            }

            @Override
            protected byte[] convertOrigin(T origin) {
                return convertOriginFunction.apply(origin);
            }
        };
        service.setEncryptConfig(encryptConfig);
        return service;
    }

    public DataEncryptService<T, V> buildRSA(EncryptConfig encryptConfig) {
        // Same delegation as buildAES on the RSA base class: encrypt runs convertOriginFunction
        // then convertEncryptResultFunction, and decrypt runs convertDataFunction then
        // convertDecryptResultFunction.
        AbstractRSADataEncryptService<T, V> service = new AbstractRSADataEncryptService<T, V>() {
            @Override
            protected T convertDecryptResult(byte[] bytes) {
                return convertDecryptResultFunction.apply(bytes);
            }

            @Override
            protected byte[] convertData(V data) {
                return convertDataFunction.apply(data);
            }

            @Override
            protected V convertEncryptResult(byte[] bytes) {
                return convertEncryptResultFunction.apply(bytes);
            }

            @Override
            protected byte[] convertOrigin(T origin) {
                return convertOriginFunction.apply(origin);
            }
        };
        // Setting the config before returning means services from this path never start with a
        // null config.
        service.setEncryptConfig(encryptConfig);
        return service;
    }
}

/*
 * Supplies the prefix that every client metric and log key starts with.
 */
package com.evsafen.fd.usercenter.common.client.config;

public interface CommonClientConfig {
    String clientName();
}

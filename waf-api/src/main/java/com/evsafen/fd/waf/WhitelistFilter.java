/*
 * Declares boolean checks on a CheckKey, or on a key with device IDs; WhitelistFilterFactory
 * returns instances.
 */
package com.evsafen.fd.waf;

import com.evsafen.fd.waf.model.CheckKey;

import java.util.List;

public interface WhitelistFilter {
    boolean filter(CheckKey checkKey);

    boolean filterAndList(String key, List<String> deviceIds);

    boolean filterOrList(String key, List<String> deviceIds);
}

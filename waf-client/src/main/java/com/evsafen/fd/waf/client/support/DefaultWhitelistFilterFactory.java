/*
 * Creates whitelist filters that all read one config entry, waf.whitelist.json, parsed as JSON
 * into business name, then key pattern, then WhitelistRule. The constructor registers that entry
 * once with setFailOnNotExists(false), and each create call only wraps the shared setting with a
 * business name and timeout.
 */
package com.evsafen.fd.waf.client.support;

import com.fasterxml.jackson.core.type.TypeReference;
import com.evsafen.common.extension.Activate;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.waf.WhitelistFilter;
import com.evsafen.fd.waf.WhitelistFilterFactory;
import com.evsafen.fd.waf.client.WhitelistRule;
import com.evsafen.fd.wconfig.client.Feature;
import com.evsafen.fd.wconfig.client.conf.Configuration;
import com.evsafen.fd.wconfig.client.conf.support.TypedConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate
class DefaultWhitelistFilterFactory implements WhitelistFilterFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWhitelistFilterFactory.class);

    private final TypedConfig<Map<String, Map<String, WhitelistRule>>> setting;

    public DefaultWhitelistFilterFactory() {
        this.setting = TypedConfig.get("waf.whitelist.json",
                Feature.create().setFailOnNotExists(false).build(),
                new Configuration.Parser<Map<String, Map<String, WhitelistRule>>>() {

                    @Override
                    public Map<String, Map<String, WhitelistRule>> parse(String application, String name, String data)
                            throws Exception {
                        try {
                            // Instance field initialisers run before the constructor body whatever
                            // their textual order, so typeReference is already set when parse
                            // runs.
                            return JSON.readValue(data, typeReference);
                        } catch (Exception e) {
                            // The raw data is logged and the exception rethrown so the failure
                            // still reaches the caller of parse.
                            LOGGER.warn("数据转换错误. application: {}, name, {}, data: {}", application, name, data);
                            throw e;
                        }
                    }
                });
    }


    /**
     * TypeReference keeps the full generic type so the nested maps are built with WhitelistRule
     * values rather than plain maps.
     */
    private final TypeReference<Map<String, Map<String, WhitelistRule>>> typeReference =
            new TypeReference<Map<String, Map<String, WhitelistRule>>>() {
            };

    @Override
    public WhitelistFilter create(String businessName, Integer timeout) {
        // Every filter shares the same setting instance, so they all see the same config snapshot.
        return new DefaultWhitelistFilter(businessName, timeout, setting);
    }
}

/*
 * Applies one business's whitelist rules to incoming keys and values. The shared TypedConfig holds
 * a map from business name to a map of key patterns to rules; each filter call reads the current
 * snapshot, picks the first rule whose pattern matches the key, and delegates to its match,
 * matchAndList or matchOrList. Whenever no rule is found or the lookup throws, the call returns
 * true, so absent configuration lets every check pass.
 */
package com.evsafen.fd.waf.client.support;

import com.evsafen.fd.waf.WhitelistFilter;
import com.evsafen.fd.waf.client.WhitelistRule;
import com.evsafen.fd.waf.model.CheckKey;
import com.evsafen.fd.wconfig.client.conf.support.TypedConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;

class DefaultWhitelistFilter implements WhitelistFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWhitelistFilter.class);
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    protected final String businessName;
    protected final Integer timeout;
    protected final TypedConfig<Map<String, Map<String, WhitelistRule>>> setting;

    DefaultWhitelistFilter(String businessName, Integer timeout,
                           TypedConfig<Map<String, Map<String, WhitelistRule>>> setting) {
        this.businessName = businessName;
        this.timeout = timeout;
        this.setting = setting;
    }

    @Override
    public boolean filter(CheckKey checkKey) {
        WhitelistRule whitelistRule = matchWhiteRule(checkKey.getKey());
        if (whitelistRule == null) {
            return true;
        }
        return whitelistRule.match(checkKey.getValue());
    }

    @Override
    public boolean filterAndList(String key, List<String> values) {
        WhitelistRule whitelistRule = matchWhiteRule(key);
        if (whitelistRule == null) {
            return true;
        }
        return whitelistRule.matchAndList(values);
    }

    @Override
    public boolean filterOrList(String key, List<String> values) {
        WhitelistRule whitelistRule = matchWhiteRule(key);
        if (whitelistRule == null) {
            return true;
        }
        return whitelistRule.matchOrList(values);
    }

    /**
     * Returns the first entry whose key, used as an Ant pattern, matches checkKey; with
     * overlapping patterns the result depends on the map's iteration order. Example: pattern
     * "user.*" matches key "user.id".
     */
    private WhitelistRule matchWhiteRule(String checkKey) {
        try {
            if (setting == null || setting.current() == null) {
                return null;
            }

            Map<String, WhitelistRule> businessRuleMap = setting.current().get(businessName);
            if (CollectionUtils.isEmpty(businessRuleMap)) {
                return null;
            }

            for (Map.Entry<String, WhitelistRule> entry : businessRuleMap.entrySet()) {
                if (MATCHER.match(entry.getKey(), checkKey)) {
                    return entry.getValue();
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.error("获取whiltelist异常,checkKey:{}", checkKey, e);
            return null;
        }
    }


}

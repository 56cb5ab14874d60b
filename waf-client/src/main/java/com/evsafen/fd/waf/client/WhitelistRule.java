/*
 * Holds one access rule made of a strategy, a whitelist and a blacklist of patterns, and decides
 * whether a single value, or a list of values under all-of or any-of logic, may pass, with true
 * meaning pass. Each public check starts with checkValue, which lets everything through when both
 * lists are empty or the strategy is null. Otherwise matchRule tests a value against one list,
 * treating entries as Ant-style patterns through a matcher shared by all instances. match,
 * matchAndList and matchOrList then each combine the white and black results per strategy in their
 * own way.
 */
package com.evsafen.fd.waf.client;

import com.evsafen.fd.waf.model.Strategy;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;

public class WhitelistRule implements Serializable {

    private static final long serialVersionUID = -4654380150274128101L;

    private static final Logger LOGGER = LoggerFactory.getLogger(WhitelistRule.class);
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private Strategy strategy;
    /**
     * Read only by log messages and by equals, hashCode and toString; matching never uses it.
     */
    private String key;
    private List<String> whitelist;
    private List<String> blacklist;

    /**
     * Leaves every field null, so until they are filled checkValue fails and every check returns
     * true.
     */
    public WhitelistRule() {
    }

    public WhitelistRule(Strategy strategy, String key, List<String> whitelist, List<String> blacklist) {
        this.strategy = strategy;
        this.key = key;
        this.whitelist = whitelist;
        this.blacklist = blacklist;
    }

    /**
     * And 逻辑（黑白名单均为空或策略为空时允许通过）
     * - 白名单：所有值在白名单中，则允许通过，否则禁止通过
     * - 黑名单：所有值在黑名单中，则禁止通过，否则允许通过
     * - 白优先：所有值在黑名单中且并非所有值在白名单中，则禁止通过，否则允许通过
     * - 黑优先：所有值在黑名单中，则禁止通过，否则允许通过
     */
    public boolean matchAndList(List<String> values) {
        if (!checkValue())
            return true;
        // WHITE has no return on success: after the loop it falls past the other strategy blocks
        // to the final return true, so an empty values list passes.
        if (strategy == Strategy.WHITE) {
            for (String value : values) {
                boolean matchWhite = matchRule(value, whitelist);
                if (!matchWhite) {
                    return false;
                }
            }
        }

        // Returns true at the first value outside the blacklist and false only when all are
        // blacklisted, so an empty values list is refused. Example: blacklist ["a*"] with values
        // ["ab", "c"] returns true because "c" misses.
        if (strategy == Strategy.BLACK) {
            for (String value : values) {
                boolean matchBlack = matchRule(value, blacklist);
                if (!matchBlack) {
                    return true;
                }
            }
            return false;
        }

        if (strategy == Strategy.WHITE_FIRST) {
            boolean allMatchWhite = true;
            boolean allMatchBlack = true;
            for (String value : values) {
                boolean matchWhite = matchRule(value, whitelist);
                boolean matchBlack = matchRule(value, blacklist);
                if (!matchWhite) {
                    allMatchWhite = false;
                }
                if (!matchBlack) {
                    allMatchBlack = false;
                }
            }
            // False only when every value is blacklisted and at least one is not whitelisted;
            // empty values leave allMatchWhite true and pass.
            if (allMatchWhite) {
                return true;
            }
            if (!allMatchBlack) {
                return true;
            }
            return false;
        }

        // Empty values keep allMatchBlack true, so BLACK_FIRST refuses them; the whitelist is not
        // consulted here.
        if (strategy == Strategy.BLACK_FIRST) {
            boolean allMatchBlack = true;
            for (String value : values) {
                boolean matchBlack = matchRule(value, blacklist);
                if (!matchBlack) {
                    allMatchBlack = false;
                }
            }
            if (!allMatchBlack) {
                return true;
            }
            if (allMatchBlack) {
                return false;
            }
        }
        // Reached by WHITE once all values matched and by any strategy other than the four handled
        // above.
        return true;
    }

    /**
     * Or 逻辑（黑白名单均为空或策略为空时允许通过）
     * - 白名单：白名单为空或存在一个值在白名单中，则允许通过，否则禁止通过
     * - 黑名单：存在一个值在黑名单中，则禁止通过，否则允许通过
     * - 白优先：存在一个值在白名单中，则允许通过；否则存在一个值在黑名单中，则禁止通过；其余情形允许通过
     * - 黑优先：存在一个值在黑名单中，则禁止通过，否则允许通过
     */
    public boolean matchOrList(List<String> values) {
        if (!checkValue())
            return true;
        if (strategy == Strategy.WHITE) {
            for (String value : values) {
                boolean matchWhite = matchRule(value, whitelist);
                // An empty whitelist lets the first value through, but an empty values list skips
                // the loop and is refused below.
                if (CollectionUtils.isEmpty(whitelist) || matchWhite) {
                    return true;
                }
            }
            return false;
        }

        if (strategy == Strategy.BLACK) {
            for (String value : values) {
                boolean matchBlack = matchRule(value, blacklist);
                if (matchBlack) {
                    return false;
                }
            }
            return true;
        }

        if (strategy == Strategy.WHITE_FIRST) {
            boolean noneMatchBlack = true;
            for (String value : values) {
                boolean matchWhite = matchRule(value, whitelist);
                boolean matchBlack = matchRule(value, blacklist);
                // The first whitelisted value passes at once even if earlier values were
                // blacklisted. Example: values ["x", "y"] with x only blacklisted and y
                // whitelisted returns true; without y it returns false.
                if (matchWhite) {
                    return true;
                }
                if (matchBlack) {
                    noneMatchBlack = false;
                }
            }
            return noneMatchBlack;
        }
        // Behaves like BLACK: any blacklisted value refuses, and the whitelist is not read.
        if (strategy == Strategy.BLACK_FIRST) {
            for (String value : values) {
                boolean matchBlack = matchRule(value, blacklist);
                if (matchBlack) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    public boolean match(String value) {
        if (!checkValue()) {
            return true;
        }
        // 前判断
        boolean matchWhite = matchRule(value, whitelist);
        boolean matchBlack = matchRule(value, blacklist);
        if (strategy == Strategy.WHITE) {
            return CollectionUtils.isEmpty(whitelist) || matchWhite;
        }
        if (strategy == Strategy.BLACK) {
            return CollectionUtils.isEmpty(blacklist) || !matchBlack;
        }

        // Passes if whitelisted or not blacklisted. A value only in the blacklist is refused.
        if (strategy == Strategy.WHITE_FIRST) {
            if (matchWhite) {
                return true;
            }
            if (!matchBlack) {
                return true;
            }
            return false;
        }

        // Requires the value to be whitelisted and not blacklisted; with an empty whitelist
        // matchWhite is always false, so every value is refused.
        if (strategy == Strategy.BLACK_FIRST) {
            if (matchBlack) {
                return false;
            }
            if (!matchWhite) {
                return false;
            }
        }
        return true;
    }

    /**
     * False means no rule applies, which every caller turns into a pass; a warning with the key is
     * logged on each such call.
     */
    private boolean checkValue() {
        if (CollectionUtils.isEmpty(whitelist) && CollectionUtils.isEmpty(blacklist)) {
            LOGGER.warn("请求黑白名单不存在. key: {}", this.key);
            return false;
        }
        if (strategy == null) {
            LOGGER.warn("黑白名单策略错误, key: {}", this.key);
            return false;
        }
        return true;
    }

    private boolean matchRule(String checkValue, List<String> targetValues) {
        if (CollectionUtils.isEmpty(targetValues)) {
            return false;
        }
        for (String targetValue : targetValues) {
            if (MATCHER.match(targetValue, checkValue)) {
                return true;
            }
        }
        return false;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public String getKey() {
        return key;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public List<String> getBlacklist() {
        return blacklist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WhitelistRule)) {
            return false;
        }
        WhitelistRule that = (WhitelistRule) o;
        // Lists compare with List.equals, so the same patterns in another order make rules
        // unequal; hashCode below hashes the same four fields.
        return strategy == that.strategy && Objects.equals(key, that.key) && Objects
                .equals(whitelist, that.whitelist) && Objects.equals(blacklist, that.blacklist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(strategy, key, whitelist, blacklist);
    }

    @Override
    public String toString() {
        return "WhitelistRule{" +
                "strategy=" + strategy +
                ", key='" + key + '\'' +
                ", whitelist=" + whitelist +
                ", blacklist=" + blacklist +
                '}';
    }
}

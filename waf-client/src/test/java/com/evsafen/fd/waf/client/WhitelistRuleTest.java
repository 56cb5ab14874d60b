/*
 * Pins down how WhitelistRule decides under each Strategy in three cases: one value, a list in
 * which every value counts, and a list in which one value is enough. The whitelist and blacklist
 * patterns use *.
 */
package com.evsafen.fd.waf.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.fd.waf.model.Strategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WhitelistRuleTest {
    private static final List<String> NONE = Collections.emptyList();

    private static WhitelistRule rule(Strategy strategy, List<String> whitelist, List<String> blacklist) {
        return new WhitelistRule(strategy, "key", whitelist, blacklist);
    }

    private static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    private final WhitelistRule white = rule(Strategy.WHITE, list("a*"), list("b*"));
    private final WhitelistRule black = rule(Strategy.BLACK, list("a*"), list("b*"));
    /**
     * ab* is on both lists for whiteFirst, so those cases show which list wins; blackFirst uses
     * the plain lists.
     */
    private final WhitelistRule whiteFirst = rule(Strategy.WHITE_FIRST, list("a*"), list("b*", "ab*"));
    private final WhitelistRule blackFirst = rule(Strategy.BLACK_FIRST, list("a*"), list("b*"));

    @Test
    public void rulesWithoutListsOrStrategyLetEverythingThrough() {
        // No strategy, an empty whitelist under WHITE, or an empty blacklist under BLACK lets
        // every value through.
        assertTrue(rule(null, list("a*"), NONE).match("z"));
        assertTrue(rule(Strategy.WHITE, NONE, null).matchAndList(list("z")));
        assertTrue(rule(Strategy.BLACK, null, NONE).matchOrList(list("z")));
    }

    @Test
    public void match() {
        assertTrue(white.match("a1"));
        assertFalse(white.match("c"));
        // An empty whitelist under WHITE accepts everything, even when a blacklist is present.
        assertTrue(rule(Strategy.WHITE, NONE, list("b*")).match("c"));
        assertFalse(black.match("b1"));
        assertTrue(black.match("c"));
        // WHITE_FIRST accepts a value on both lists, refuses one only on the blacklist, and
        // accepts one on neither. BLACK_FIRST refuses blacklisted values and accepts only
        // whitelisted ones, so c fails.
        assertTrue(whiteFirst.match("ab1"));
        assertTrue(whiteFirst.match("c"));
        assertFalse(whiteFirst.match("b1"));
        assertFalse(blackFirst.match("b1"));
        assertFalse(blackFirst.match("c"));
        assertTrue(blackFirst.match("a1"));
    }

    @Test
    public void matchAndList() {
        assertTrue(white.matchAndList(list("a1", "a2")));
        assertFalse(white.matchAndList(list("a1", "c")));
        // Under matchAndList, WHITE accepts an empty list while BLACK refuses it. BLACK refuses
        // only when every value is blacklisted, so b1, c passes.
        assertTrue(white.matchAndList(NONE));
        assertFalse(black.matchAndList(list("b1", "b2")));
        assertTrue(black.matchAndList(list("b1", "c")));
        assertFalse(black.matchAndList(NONE));
        assertTrue(whiteFirst.matchAndList(list("ab1", "ab2")));
        // whiteFirst refuses b1, ab1 but accepts b1, c, where c is on neither list.
        assertFalse(whiteFirst.matchAndList(list("b1", "ab1")));
        assertTrue(whiteFirst.matchAndList(list("b1", "c")));
        assertFalse(blackFirst.matchAndList(list("b1", "b2")));
        assertTrue(blackFirst.matchAndList(list("b1", "a1")));
    }

    @Test
    public void matchOrList() {
        // matchOrList passes WHITE when any value is whitelisted and refuses BLACK when any value
        // is blacklisted, so c, b1 fails.
        assertTrue(white.matchOrList(list("c", "a1")));
        assertFalse(white.matchOrList(list("c")));
        assertFalse(white.matchOrList(NONE));
        assertTrue(rule(Strategy.WHITE, NONE, list("b*")).matchOrList(list("c")));
        assertFalse(black.matchOrList(list("c", "b1")));
        assertTrue(black.matchOrList(list("c")));
        assertTrue(whiteFirst.matchOrList(list("b1", "a1")));
        // whiteFirst refuses b1, c even though c alone would pass, and it accepts an empty list;
        // blackFirst refuses a1, b1 because of b1.
        assertFalse(whiteFirst.matchOrList(list("b1", "c")));
        assertTrue(whiteFirst.matchOrList(NONE));
        assertFalse(blackFirst.matchOrList(list("a1", "b1")));
        assertTrue(blackFirst.matchOrList(list("a1")));
    }
}

/*
 * Holds one shared string constant for whitelist code to reference by name.
 */
package com.evsafen.fd.waf;

public class WhitelistConstants {

    public static final String WAF_WHITELIST_JSON = "waf.whitelist.json";

}

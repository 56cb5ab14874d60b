package com.evsafen.fd.waf.model;

/**
 * How a rule combines its whitelist and blacklist.
 */
public enum Strategy {
    WHITE,
    BLACK,
    /**
     * WHITE and BLACK consult only their own list.
     */
    WHITE_FIRST,
    BLACK_FIRST
}

/*
 * SPI extension point that builds a WhitelistFilter from a business name and timeout.
 */
package com.evsafen.fd.waf;

import com.evsafen.common.extension.SPI;

@SPI
public interface WhitelistFilterFactory {
    WhitelistFilter create(String businessName, Integer timeout);
}

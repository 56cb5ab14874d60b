// Stand-in for the maker's shared library (com.evsafen.common.service.health): the container's registry of HealthChecks.
package com.evsafen.common.service.health;

import com.evsafen.common.extension.SPI;
import com.evsafen.common.service.NamedRegistry;

@SPI("default")
public class HealthCheckRegistry extends NamedRegistry<HealthCheck> {
}

// Stand-in for the maker's shared library (com.evsafen.common.service.reporter): the container's registry of Reporters.
package com.evsafen.common.service.reporter;

import com.evsafen.common.extension.SPI;
import com.evsafen.common.service.NamedRegistry;

@SPI("default")
public class ReporterRegistry extends NamedRegistry<Reporter> {
}

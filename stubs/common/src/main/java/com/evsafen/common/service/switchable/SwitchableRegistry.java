// Stand-in for the maker's shared library (com.evsafen.common.service.switchable): the container's registry of Switchables.
package com.evsafen.common.service.switchable;

import com.evsafen.common.extension.SPI;
import com.evsafen.common.service.NamedRegistry;

@SPI("default")
public class SwitchableRegistry extends NamedRegistry<Switchable> {
}

// Stand-in for the maker's shared library (com.evsafen.common.service.switchable): the container's registry of
// Switchables. The container is already running, so a Switchable is switched online when it is registered.
package com.evsafen.common.service.switchable;

import com.evsafen.common.extension.SPI;
import com.evsafen.common.service.NamedRegistry;

@SPI("default")
public class SwitchableRegistry extends NamedRegistry<Switchable> {
    @Override
    public void register(String name, Switchable switchable) {
        super.register(name, switchable);
        switchable.online();
    }
}

// Stand-in for the maker's shared library (com.evsafen.common.service): the service container.
// Its store is <evsafen.home>/store; logs go to the sibling folder <evsafen.home>/logs.
package com.evsafen.common.service;

import com.evsafen.common.extension.SPI;

import java.io.File;

@SPI("default")
public class ServiceManager {
    private final ApplicationContainer container = new ApplicationContainer();

    public ApplicationContainer getContainer() {
        return container;
    }

    public File getCommonStore() {
        File store = new File(container.getEnvironment().getString("evsafen.home"), "store");
        store.mkdirs();
        return store;
    }
}

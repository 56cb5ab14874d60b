// Stand-in for the maker's "unit" Dubbo registry: every registry of the JVM shares one in-memory store.
package com.evsafen.fd.server;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;

import java.io.File;
import java.io.IOException;

public class UnitRegistryFactory extends AbstractRegistryFactory {
    @Override
    protected Registry createRegistry(URL url) {
        // Each registry keeps its own cache file, since Dubbo locks the file while it writes it.
        try {
            File cache = File.createTempFile("unit-registry", ".cache");
            cache.deleteOnExit();
            return new UnitRegistry(url.addParameter(Constants.FILE_KEY, cache.getPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

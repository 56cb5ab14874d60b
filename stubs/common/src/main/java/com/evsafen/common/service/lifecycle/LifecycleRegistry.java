// Stand-in for the maker's shared library (com.evsafen.common.service.lifecycle): the container is
// already running, so a lifecycle starts when it is registered, and all stop at JVM exit, last first.
package com.evsafen.common.service.lifecycle;

import com.evsafen.common.extension.SPI;
import com.evsafen.common.service.NamedRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

@SPI("default")
public class LifecycleRegistry extends NamedRegistry<Lifecycle> {
    private final List<Lifecycle> started = Collections.synchronizedList(new ArrayList<>());

    public LifecycleRegistry() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopAll, "lifecycle-stop"));
    }

    @Override
    public void register(String name, Lifecycle lifecycle) {
        super.register(name, lifecycle);
        try {
            lifecycle.start();
            started.add(lifecycle);
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot start " + name, e);
        }
    }

    private void stopAll() {
        List<Lifecycle> lifecycles = new ArrayList<>(started);
        Collections.reverse(lifecycles);
        for (Lifecycle lifecycle : lifecycles) {
            try {
                lifecycle.stop();
            } catch (Throwable e) {
                LoggerFactory.getLogger(LifecycleRegistry.class).warn("Cannot stop {}", lifecycle, e);
            }
        }
    }
}

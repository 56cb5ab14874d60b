// Stand-in for the config centre's client (com.evsafen.fd.wconfig.client.conf). The centre is
// replaced by files: <wconfig.dir>/<app>/<name>. A config reads its file when made and again when
// UpdateConfig writes it, then calls its listeners.
package com.evsafen.fd.wconfig.client.conf;

import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.fd.wconfig.client.Feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public abstract class Configuration<T> {
    private static final Map<File, List<Configuration<?>>> OPEN = new ConcurrentHashMap<>();

    private final String application;
    private final String name;
    private final Feature feature;
    private final List<ConfigListener<T>> listeners = new CopyOnWriteArrayList<>();
    private volatile T value;

    protected Configuration(String application, String name, Feature feature) {
        this.application = application;
        this.name = name;
        this.feature = feature;
    }

    /**
     * Reads the file the first time; a subclass calls it once it is ready to parse.
     */
    protected final void open() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load config " + file(application, name), e);
        }
        OPEN.computeIfAbsent(file(application, name), f -> new CopyOnWriteArrayList<>()).add(this);
    }

    public static File file(String application, String name) {
        return new File(new File(System.getProperty("wconfig.dir", "wconfig"), application), name);
    }

    protected static String currentApplication() {
        return ServiceLoader.load(ServiceManager.class).getDefault().getContainer().getAppName();
    }

    /**
     * Reloads every open config of that file; one that cannot parse the new text keeps its value.
     */
    public static void changed(String application, String name) {
        for (Configuration<?> configuration : OPEN.getOrDefault(file(application, name), Collections.emptyList())) {
            try {
                configuration.load();
            } catch (Exception e) {
                LoggerFactory.getLogger(Configuration.class).warn("Cannot reload config {}/{}", application, name, e);
            }
        }
    }

    private void load() throws Exception {
        File file = file(application, name);
        if (!file.isFile()) {
            if (feature.isFailOnNotExists()) {
                throw new IllegalStateException("Config file not found: " + file);
            }
            return;
        }
        T parsed = parse(application, name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        value = parsed;
        for (ConfigListener<T> listener : listeners) {
            listener.onLoad(application, name, parsed);
        }
    }

    protected abstract T parse(String application, String name, String data) throws Exception;

    protected T value() {
        return value;
    }

    public void addListener(ConfigListener<T> listener) {
        listeners.add(listener);
    }

    public interface Parser<T> {
        T parse(String application, String name, String data) throws Exception;
    }

    public interface ConfigListener<T> {
        void onLoad(String application, String name, T value);
    }
}

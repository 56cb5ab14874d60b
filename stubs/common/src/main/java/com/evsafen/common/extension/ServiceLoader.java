// Stand-in for the maker's shared library (com.evsafen.common.extension): the extension loader.
// Extensions are listed in META-INF/services/<interface> as name=implementation lines, in every jar.
package com.evsafen.common.extension;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;

public final class ServiceLoader<T> {
    private static final String PREFIX = "META-INF/services/";
    private static final ConcurrentMap<Class<?>, ServiceLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, Class<?>> classes = new LinkedHashMap<>();
    private final List<Class<?>> wrappers = new ArrayList<>();
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private ServiceLoader(Class<T> type) {
        this.type = type;
        loadClasses();
    }

    @SuppressWarnings("unchecked")
    public static <T> ServiceLoader<T> load(Class<T> type) {
        return (ServiceLoader<T>) LOADERS.computeIfAbsent(type, ServiceLoader::new);
    }

    /**
     * The extension named by the type's @SPI value; null when there is none.
     */
    public T getDefault() {
        SPI spi = type.getAnnotation(SPI.class);
        if (spi == null || spi.value().isEmpty()) {
            return null;
        }
        return getExtension(spi.value());
    }

    /**
     * The extension whose class is marked @Activate; null when there is none.
     */
    public T getAdaptive() {
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            if (entry.getValue().isAnnotationPresent(Activate.class)) {
                return getExtension(entry.getKey());
            }
        }
        return null;
    }

    /**
     * One instance per name, its @Resource fields filled and the wrappers put around it.
     */
    public synchronized T getExtension(String name) {
        T instance = instances.get(name);
        if (instance == null && classes.containsKey(name)) {
            instance = type.cast(newInstance(classes.get(name), null));
            inject(instance);
            for (Class<?> wrapper : wrappers) {
                instance = type.cast(newInstance(wrapper, instance));
                inject(instance);
            }
            instances.put(name, instance);
        }
        return instance;
    }

    private void loadClasses() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServiceLoader.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(PREFIX + type.getName());
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        line = (comment >= 0 ? line.substring(0, comment) : line).trim();
                        int equal = line.indexOf('=');
                        if (equal <= 0) {
                            continue;
                        }
                        Class<?> implementation = Class.forName(line.substring(equal + 1).trim(), false, loader);
                        if (isWrapper(implementation)) {
                            wrappers.add(implementation);
                        } else {
                            classes.putIfAbsent(line.substring(0, equal).trim(), implementation);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load extensions of " + type.getName(), e);
        }
    }

    private boolean isWrapper(Class<?> implementation) {
        try {
            implementation.getDeclaredConstructor(type);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private Object newInstance(Class<?> implementation, T wrapped) {
        try {
            Constructor<?> constructor = wrapped == null ? implementation.getDeclaredConstructor()
                    : implementation.getDeclaredConstructor(type);
            constructor.setAccessible(true);
            return wrapped == null ? constructor.newInstance() : constructor.newInstance(wrapped);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create extension " + implementation.getName(), e);
        }
    }

    private void inject(Object instance) {
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Resource resource = field.getAnnotation(Resource.class);
                if (resource == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                ServiceLoader<?> loader = load(field.getType());
                Object value = resource.name().isEmpty() ? loader.getDefault() : loader.getExtension(resource.name());
                try {
                    field.setAccessible(true);
                    field.set(instance, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot fill " + field, e);
                }
            }
        }
    }
}

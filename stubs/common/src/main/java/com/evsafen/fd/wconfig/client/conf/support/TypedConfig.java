// Stand-in for the config centre's client (com.evsafen.fd.wconfig.client.conf.support): a config file
// turned into a value by the caller's parser.
package com.evsafen.fd.wconfig.client.conf.support;

import com.evsafen.fd.wconfig.client.Feature;
import com.evsafen.fd.wconfig.client.conf.Configuration;

public class TypedConfig<T> extends Configuration<T> {
    private final Parser<T> parser;

    private TypedConfig(String application, String name, Feature feature, Parser<T> parser) {
        super(application, name, feature);
        this.parser = parser;
        open();
    }

    public static <T> TypedConfig<T> get(String application, String name, Feature feature, Parser<T> parser) {
        return new TypedConfig<>(application, name, feature, parser);
    }

    public static <T> TypedConfig<T> get(String name, Feature feature, Parser<T> parser) {
        return get(currentApplication(), name, feature, parser);
    }

    /**
     * The last parsed value; null when the file is missing and that is allowed.
     */
    public T current() {
        return value();
    }

    @Override
    protected T parse(String application, String name, String data) throws Exception {
        return parser.parse(application, name, data);
    }
}

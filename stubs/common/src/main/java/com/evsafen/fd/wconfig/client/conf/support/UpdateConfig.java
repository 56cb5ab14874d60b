// Stand-in for the config centre's client (com.evsafen.fd.wconfig.client.conf.support): publishes a
// new version of a config file. The stand-in keeps one copy for every profile: it writes the file
// and reloads the configs open on it.
package com.evsafen.fd.wconfig.client.conf.support;

import com.evsafen.api.pojo.Status;
import com.evsafen.fd.wconfig.client.conf.Configuration;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateConfig {
    private final String application;
    private final String name;

    private UpdateConfig(String application, String name) {
        this.application = application;
        this.name = name;
    }

    public static UpdateConfig get(String application, String name) {
        return new UpdateConfig(application, name);
    }

    public ListenableFuture<Status> update(String data, String env) {
        try {
            File file = Configuration.file(application, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Futures.immediateFuture(Status.error(e.getMessage()));
        }
        Configuration.changed(application, name);
        return Futures.immediateFuture(Status.success());
    }
}

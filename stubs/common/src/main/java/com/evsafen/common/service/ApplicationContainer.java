// Stand-in for the maker's shared library (com.evsafen.common.service): the running application, as
// described by evsafen-app.properties on the classpath (app.name, app.token, app.port).
package com.evsafen.common.service;

import com.evsafen.common.service.resource.EnvironmentResource;

import java.io.InputStream;
import java.util.Properties;

public class ApplicationContainer {
    public static final Environment ENVIRONMENT =
            new EnvironmentResource().getEnum("server.environment", Environment.class);

    private final EnvironmentResource environment = new EnvironmentResource();
    private final Properties app = new Properties();

    ApplicationContainer() {
        try (InputStream in = ApplicationContainer.class.getClassLoader().getResourceAsStream("evsafen-app.properties")) {
            if (in != null) {
                app.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read evsafen-app.properties", e);
        }
    }

    public String getAppName() {
        return app.getProperty("app.name");
    }

    public String getToken() {
        return app.getProperty("app.token");
    }

    public int getPort() {
        return Integer.parseInt(app.getProperty("app.port", "0").trim());
    }

    public EnvironmentResource getEnvironment() {
        return environment;
    }

    public enum Environment {
        DEV, BETA, PROD
    }
}

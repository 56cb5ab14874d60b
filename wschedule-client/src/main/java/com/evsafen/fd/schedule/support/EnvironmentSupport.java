/*
 * Static lookups of the config profile, the server environment and the application name. The
 * service manager and the config env are created once, when the class loads, and shared by all
 * calls.
 */
package com.evsafen.fd.schedule.support;

import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.service.ApplicationContainer;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.fd.wconfig.client.WConfigEnv;

/**
 * @description: 环境获取支持 ..
 */
public class EnvironmentSupport {

    private static final ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
    private static final WConfigEnv env = new WConfigEnv();

    public static String profile() {

        return env.getString("wconfig.profile");
    }

    public static ApplicationContainer.Environment environment() {

        ApplicationContainer container = serviceManager.getContainer();
        // Reads the server.environment property as an ApplicationContainer.Environment constant.
        return container.getEnvironment().getEnum("server.environment", ApplicationContainer.Environment.class);
    }

    public static String appName() {

        return serviceManager.getContainer().getAppName();
    }
}

/*
 * Appends the config profile to job names outside production, so that jobs run under different
 * profiles get distinct names. DEV and BETA profiles keep the plain name.
 */
package com.evsafen.fd.schedule.support;

import com.evsafen.common.service.ApplicationContainer;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * @description: 任务名称重写兼容beta&dev ..
 */
public class JobNameReWriteSupport {

    private static final Logger logger = LoggerFactory.getLogger(JobNameReWriteSupport.class);

    /**
     * 修正任务名称
     *
     * @param jobName 任务名称
     * @return 重写后结果结果
     */
    public static String rewrite(String jobName) {

        String profile = EnvironmentSupport.profile();
        ApplicationContainer.Environment environment = EnvironmentSupport.environment();
        // The name is rewritten only when the environment is not PROD, the profile has text, and
        // the profile is neither "dev" nor "beta". A job "syncOrder" with profile "test" becomes
        // "syncOrder.test". The comparison is case-sensitive, so "DEV" would still be appended,
        // and a null environment counts as non-PROD.
        if ((environment != ApplicationContainer.Environment.PROD && StringUtils.hasText(profile))
                && (!Objects.equals(profile, ApplicationContainer.Environment.DEV.name().toLowerCase())
                && !Objects.equals(profile, ApplicationContainer.Environment.BETA.name().toLowerCase()))) {

            logger.info("系统检测到 {} 环境 {}，将自动替换任务 {} 为 {}", environment, profile, jobName, jobName + "." + profile);
            jobName += "." + profile;
        }
        return jobName;
    }
}

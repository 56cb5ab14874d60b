/*
 * Runs a scheduled job by calling a no-argument method on a given bean through reflection. invoke
 * makes the method accessible and calls it. On any failure it logs the declaring class and method,
 * then rethrows the same throwable. toString gives the ClassName.methodName label that job log
 * lines use.
 */
package com.evsafen.fd.schedule.support;

import com.evsafen.fd.schedule.WScheduleJobInvocation;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * @description: 通过bean的方法反射调用任务 ..
 */
public class BeanMethodWScheduleJobInvocation implements WScheduleJobInvocation {

    private static final Logger LOGGER = LoggerFactory.getLogger(BeanMethodWScheduleJobInvocation.class);

    private Object bean;

    private Method method;

    public BeanMethodWScheduleJobInvocation(Object bean, Method method) {
        this.bean = bean;
        this.method = method;
    }

    private void invokeSetMethod() {

        ReflectionUtils.makeAccessible(method);
        // No arguments are passed, so the target method must take none; the result is discarded.
        ReflectionUtils.invokeMethod(method, bean);
    }

    @Override
    public void invoke() {

        try {

            invokeSetMethod();
        } catch (Throwable e) {

            LOGGER.error("任务调用失败, Bean: " + method.getDeclaringClass().getName() + ", Method: " + method, e);
            throw e;
        }
    }

    @Override
    public String toString() {

        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }
}

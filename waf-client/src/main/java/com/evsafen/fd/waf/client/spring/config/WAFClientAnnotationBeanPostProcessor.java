/*
 * Before each bean is initialized, finds the fields and one-argument methods marked @WAFClient on
 * its class and superclasses. It fills each with a WhitelistFilter that the adaptive
 * WhitelistFilterFactory makes from the annotation's businessName and timeout. A field or method
 * of the wrong shape stops the process with a RuntimeException. After initialization the bean is
 * returned unchanged, and the order property sets the processor's place among other post
 * processors.
 */
package com.evsafen.fd.waf.client.spring.config;

import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.waf.WhitelistFilter;
import com.evsafen.fd.waf.WhitelistFilterFactory;
import com.evsafen.fd.waf.client.spring.annotation.WAFClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 后置处理器: 初始化前注入@WAFClient标注的WhitelistFilter字段和Setter方法
 */
public class WAFClientAnnotationBeanPostProcessor implements BeanPostProcessor, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(WAFClientAnnotationBeanPostProcessor.class);

    /**
     * Last by default; the annotation-driven element's order attribute sets it.
     */
    private int order = Ordered.LOWEST_PRECEDENCE;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * getTargetClass reads annotations from the class behind an AOP proxy. Walking up the
     * superclasses also reaches private members that a subclass inherits.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Walks the target class and its superclasses short of Object, as the WSchedule processor does.
        for (Class<?> clazz = AopUtils.getTargetClass(bean); clazz != null && !Object.class.equals(clazz);
             clazz = clazz.getSuperclass()) {
            parseFields(bean, clazz);
            parseMethods(bean, clazz);
        }
        return bean;
    }

    private void parseFields(Object bean, Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            WAFClient annotation = AnnotationUtils.getAnnotation(field, WAFClient.class);
            if (annotation == null) {
                continue;
            }
            // The type must be exactly WhitelistFilter, so a field of a subtype or supertype is
            // refused as well.
            if (!WhitelistFilter.class.equals(field.getType())) {
                throw new RuntimeException("@WAFClient只能应用于WhitelistFilter类型. bean: " + bean + ", field: " + field);
            }
            LOGGER.warn("bean: {}, field: {} 上发现@WAFClient注解. businessName: {}", bean, field, annotation.businessName());
            // Needed for private fields such as the one in WAFClientTest.Guarded.
            ReflectionUtils.makeAccessible(field);
            ReflectionUtils.setField(field, bean, createFilter(annotation));
        }
    }

    private void parseMethods(Object bean, Class<?> clazz) {
        for (Method method : clazz.getDeclaredMethods()) {
            WAFClient annotation = AnnotationUtils.getAnnotation(method, WAFClient.class);
            if (annotation == null) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            // Only the parameter list is checked, not the method name, so any one-argument method
            // taking a WhitelistFilter is called and its return value is dropped.
            if (parameterTypes.length != 1 || !WhitelistFilter.class.equals(parameterTypes[0])) {
                throw new RuntimeException("@WAFClient只能应用于WhitelistFilter的Setter方法. bean: " + bean + ", method: " + method);
            }
            LOGGER.warn("bean: {}, method: {} 上发现@WAFClient注解. businessName: {}", bean, method, annotation.businessName());
            ReflectionUtils.makeAccessible(method);
            ReflectionUtils.invokeMethod(method, bean, createFilter(annotation));
        }
    }

    /**
     * Looks up the adaptive factory on every call and passes the annotation values through.
     */
    private WhitelistFilter createFilter(WAFClient annotation) {
        return ServiceLoader.load(WhitelistFilterFactory.class).getAdaptive()
                .create(annotation.businessName(), annotation.timeout());
    }

    /**
     * Nothing is left to do here, because injection already happened before initialization.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}

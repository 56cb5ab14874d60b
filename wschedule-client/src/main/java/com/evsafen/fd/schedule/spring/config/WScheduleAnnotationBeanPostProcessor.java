/*
 * Spring bean post-processor that injects scheduling clients into beans and registers their
 * scheduled methods. Before a bean's init callbacks it walks the bean's class and each superclass
 * below Object. It fills @WScheduleClient fields and one-argument methods with a single lazily
 * built WScheduleTemplateSupport. After init it walks the same hierarchy again and gives every
 * void, no-argument @WScheduleJob method to the default WScheduleJobRegistry under its resolved
 * name. Its own init step starts the default TriggerServiceExporter on the configured port. Any
 * scanning failure is rethrown as a RuntimeException, so creating that bean fails.
 */
package com.evsafen.fd.schedule.spring.config;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.schedule.WScheduleJobRegistry;
import com.evsafen.fd.schedule.export.TriggerServiceExporter;
import com.evsafen.fd.schedule.sdk.WScheduleJobTemplate;
import com.evsafen.fd.schedule.sdk.WScheduleRegistryTemplate;
import com.evsafen.fd.schedule.sdk.support.WScheduleTemplateSupport;
import com.evsafen.fd.schedule.spring.annotation.WScheduleClient;
import com.evsafen.fd.schedule.spring.annotation.WScheduleJob;
import com.evsafen.fd.schedule.support.BeanMethodWScheduleJobInvocation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 后置处理器: 初始化前注入@WScheduleClient标注的字段和Setter方法, 初始化后注册@WScheduleJob标注的方法
 */
public class WScheduleAnnotationBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware, Ordered {


    private static final Logger LOGGER = LoggerFactory.getLogger(WScheduleAnnotationBeanPostProcessor.class);

    /**
     * Set by Spring through setBeanFactory. Both the template supplier and resolve read it.
     */
    private BeanFactory beanFactory;

    /**
     * Stays null when neither configuration route supplies a port, and is passed as-is to the
     * exporter.
     */
    private Integer exportPort;

    private int order = Ordered.LOWEST_PRECEDENCE;

    /**
     * Memoized, so one WScheduleTemplateSupport is built on the first injection and shared by
     * every later field and setter. The lambda reads beanFactory at that first call, not when this
     * processor is constructed.
     */
    private final Supplier<WScheduleTemplateSupport> wScheduleTemplateSupportSupplier = Suppliers.memoize(() -> {
        WScheduleTemplateSupport wScheduleTemplateSupport = new WScheduleTemplateSupport();
        wScheduleTemplateSupport.setBeanFactory(beanFactory);
        return wScheduleTemplateSupport;
    });

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setExportPort(Integer exportPort) {
        this.exportPort = exportPort;
    }

    @PostConstruct
    public void postConstruct() {
        // Runs as this processor's init method, through @PostConstruct or the XML init-method; the
        // port may be null.
        ServiceLoader.load(TriggerServiceExporter.class).getDefault().postConstruct(exportPort);
    }

    /**
     * Injection runs before init callbacks, so a bean's own init code can already use its injected
     * template.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // 扫描字段
        parseFields(bean);
        // 扫描方法
        parseMethods(bean);

        return bean;
    }

    // 扫描bean及其父类的字段
    private void parseFields(Object bean) {
        if (bean == null) {
            return;
        }

        // getTargetClass unwraps an AOP proxy to the class it wraps, so annotations on the real
        // class are found. The loop then adds each superclass and stops before Object.
        Class<?> clazz = AopUtils.getTargetClass(bean);
        parseFields(bean, clazz);
        while (clazz.getSuperclass() != null && !Object.class.equals(clazz.getSuperclass())) {
            clazz = clazz.getSuperclass();
            parseFields(bean, clazz);
        }
    }

    private void parseFields(Object bean, Class<?> clazz) {
        if (clazz == null) {
            return;
        }

        // getDeclaredFields includes private fields, which is why invokeSetField makes each field
        // accessible before writing it.
        for (Field field : clazz.getDeclaredFields()) {
            try {
                WScheduleClient annotation = AnnotationUtils.getAnnotation(field, WScheduleClient.class);
                if (annotation != null) {
                    Class<?> fieldType = field.getType();
                    // Only these two exact types are accepted. The same support object goes into
                    // either one, so it must be assignable to both, or setField fails and the
                    // catch below reports it.
                    if (fieldType.equals(WScheduleJobTemplate.class) ||
                            fieldType.equals(WScheduleRegistryTemplate.class)) {
                        LOGGER.warn("bean: {}, field: {} 上发现@WScheduleClient注解", bean, field);
                        invokeSetField(field, bean, wScheduleTemplateSupportSupplier.get());
                    } else {
                        throw new RuntimeException("未知字段类型无法初始化. bean: " + bean +
                                ", field: " + field);
                    }
                }
            } catch (Throwable e) {
                // Also catches the RuntimeException thrown just above, so the caller sees this
                // message with the specific reason as its cause.
                throw new RuntimeException("初始化字段失败. bean: " + bean + ", field: " + field, e);
            }
        }
    }

    // 扫描bean及其父类的方法
    private void parseMethods(Object bean) {
        if (bean == null) {
            return;
        }

        Class<?> clazz = AopUtils.getTargetClass(bean);
        parseMethods(bean, clazz);
        while (clazz.getSuperclass() != null && !Object.class.equals(clazz.getSuperclass())) {
            clazz = clazz.getSuperclass();
            parseMethods(bean, clazz);
        }
    }

    private void parseMethods(Object bean, Class<?> clazz) {
        if (clazz == null) {
            return;
        }

        for (Method method : clazz.getDeclaredMethods()) {
            try {
                WScheduleClient annotation = AnnotationUtils.getAnnotation(method, WScheduleClient.class);
                if (annotation != null) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // An annotated method must take exactly one parameter; its name and return
                    // type are not checked.
                    if (parameterTypes.length != 1) {
                        throw new RuntimeException("@WScheduleClient只能应用于Bean的Setter方法. bean: " + bean + ", method: " + method);
                    }
                    Class<?> parameterType = parameterTypes[0];
                    if (parameterType.equals(WScheduleJobTemplate.class) ||
                            parameterType.equals(WScheduleRegistryTemplate.class)) {
                        LOGGER.warn("bean: {}, method: {} 上发现@WScheduleClient注解", bean, method);
                        invokeSetMethod(method, bean, wScheduleTemplateSupportSupplier.get());
                    } else {
                        throw new RuntimeException("未知字段类型无法初始化. bean: " + bean +
                                ", method: " + method);
                    }
                }
            } catch (Throwable e) {
                throw new RuntimeException("初始化字段失败. bean: " + bean + ", method: " + method, e);
            }
        }
    }

    private void invokeSetMethod(final Method method, final Object bean, final Object param) {
        ReflectionUtils.makeAccessible(method);
        ReflectionUtils.invokeMethod(method, bean, param);
    }

    private void invokeSetField(final Field field, final Object bean, final Object param) {
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, bean, param);
    }


    /**
     * Registration waits until after init, so each job is registered only once its bean is
     * initialized; the object received here is the one the invocation holds.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        parseWScheduleJobMethods(bean);

        return bean;
    }

    // 扫描bean及其父类的方法
    private void parseWScheduleJobMethods(Object bean) {
        if (bean == null) {
            return;
        }

        Class<?> clazz = AopUtils.getTargetClass(bean);
        parseWScheduleJobMethods(bean, clazz);
        while (clazz.getSuperclass() != null && !Object.class.equals(clazz.getSuperclass())) {
            clazz = clazz.getSuperclass();
            parseWScheduleJobMethods(bean, clazz);
        }
    }

    private void parseWScheduleJobMethods(Object bean, Class<?> clazz) {
        if (clazz == null) {
            return;
        }

        for (Method method : clazz.getDeclaredMethods()) {
            try {
                // A plain getAnnotation, so only a @WScheduleJob placed directly on the method
                // counts, not one used as a meta-annotation.
                WScheduleJob annotation = method.getAnnotation(WScheduleJob.class);
                if (annotation != null) {
                    // Jobs must be void and take no parameters; either violation stops startup
                    // through the wrapper below.
                    if (Void.TYPE != method.getReturnType()) {
                        throw new RuntimeException("@WScheduleJob只能用于无返回值方法. class: " + method.getDeclaringClass().getName() + ", method: " + method.getName());
                    }

                    if (method.getParameterTypes().length != 0) {
                        throw new RuntimeException("@WScheduleJob只能用于无参方法. class: " + method.getDeclaringClass().getName() + ", method: " + method.getName());
                    }

                    String jobName = annotation.value();
                    // Trims the name, then replaces ${...} placeholders through the bean factory's
                    // embedded value resolver when one is available.
                    jobName = resolve(jobName);


                    if (!StringUtils.hasText(jobName)) {
                        throw new RuntimeException("@WScheduleJob的value属性必须指定. class: " + method.getDeclaringClass().getName() + ", method: " + method.getName());
                    }
                    // A name still wrapped in ${ } after resolution means the placeholder was not
                    // resolved, so it is refused instead of being registered literally.
                    if (jobName.startsWith("${") && jobName.endsWith("}")) {
                        throw new RuntimeException("@WScheduleJob的name属性值无法解析. class: " + method.getDeclaringClass().getName() + ", method: " + method.getName());
                    }
                    // Rejects lengths of 150 and above: a 149-character name passes and a
                    // 150-character name fails.
                    if (Integer.compare(jobName.length(), 150) >= 0) {
                        throw new RuntimeException("@WScheduleJob的name属性值长度不能超过150. class: " + method.getDeclaringClass().getName() + ", method: " + method.getName());
                    }

                    LOGGER.warn("class: {}, method: {} 上发现@WScheduleJob注解. jobName: {}", method.getDeclaringClass().getName(), method.getName(), jobName);
                    BeanMethodWScheduleJobInvocation wScheduleJobInvocation = new BeanMethodWScheduleJobInvocation(bean, method);

                    // Each job goes to the default registry extension loaded through
                    // ServiceLoader, keyed by the resolved name.
                    ServiceLoader.load(WScheduleJobRegistry.class).getDefault().register(jobName, wScheduleJobInvocation);
                }
            } catch (Throwable e) {
                throw new RuntimeException("初始化方法失败. class: " + method.getDeclaringClass().getName() + ", method: " + method.getName(), e);
            }
        }
    }

    private String resolve(String value) {
        String target = value.trim();
        // Without a ConfigurableBeanFactory the trimmed text comes back unresolved, and the caller
        // then rejects any leftover ${...}.
        if (beanFactory != null && beanFactory instanceof ConfigurableBeanFactory) {
            target = ((ConfigurableBeanFactory) beanFactory).resolveEmbeddedValue(target);
        }
        return target;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

}

package com.evsafen.fd.schedule.spring.annotation;

import com.evsafen.fd.schedule.WScheduleConstant;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用定时任务扫描注解
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(WScheduleConfigurationSelector.class)
public @interface EnableWSchedule {

    /**
     * 对外暴露端口, 供中心服务调用
     * 默认为 20070
     */
    String exportPort() default WScheduleConstant.WSCHEDULE_DEFAULT_PORT_IN_STRING;

    //BeanPostProcessor的排序
    String order() default "";

}

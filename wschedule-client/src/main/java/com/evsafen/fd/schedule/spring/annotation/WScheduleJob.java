/*
 * Marks a bean method as a scheduled job named by value; the name may hold ${...} placeholders,
 * resolved when the bean is processed.
 */
package com.evsafen.fd.schedule.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定时任务Job标识
 *
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface WScheduleJob {

    String value();
}

/*
 * Runtime annotation for fields and methods carrying a business name and a timeout, defaulting to
 * empty and zero.
 */
package com.evsafen.fd.waf.client.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface WAFClient {

    String businessName() default "";

    int timeout() default 0;
}

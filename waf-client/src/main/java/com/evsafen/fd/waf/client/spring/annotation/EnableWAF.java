/*
 * Annotation for a configuration class that imports WAFClientConfigurationSelector, which brings
 * in the configuration that builds the WAF post-processor.
 */
package com.evsafen.fd.waf.client.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import(WAFClientConfigurationSelector.class)
public @interface EnableWAF {

    // Empty means no order is set; otherwise the string must parse as an int.
    String order() default "";
}

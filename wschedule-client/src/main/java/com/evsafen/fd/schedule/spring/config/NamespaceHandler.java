/*
 * Maps the annotation-driven element of this XML namespace to
 * AnnotationDrivenBeanDefinitionParser, the only element it registers.
 */
package com.evsafen.fd.schedule.spring.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class NamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("annotation-driven", new AnnotationDrivenBeanDefinitionParser());
    }

}

/*
 * XML namespace handler that maps the annotation-driven element to
 * AnnotationDrivenBeanDefinitionParser when init runs.
 */
package com.evsafen.fd.waf.client.spring.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

class NamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("annotation-driven", new AnnotationDrivenBeanDefinitionParser());
    }

}

/*
 * Turns the annotation-driven element into one definition of WAFClientAnnotationBeanPostProcessor
 * under a fixed bean name, passing on the element's order attribute when it is present.
 */
package com.evsafen.fd.waf.client.spring.config;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Parser for the {@code annotation-driven} element: registers the WAF client post processor.
 */
class AnnotationDrivenBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    /**
     * Because the id is fixed, a second annotation-driven element in the same context yields the
     * same bean name.
     */
    public static final String BEAN_NAME = "wafClientAnnotationBeanPostProcessor";

    @Override
    protected String getBeanClassName(Element element) {
        return WAFClientAnnotationBeanPostProcessor.class.getName();
    }

    @Override
    protected String resolveId(Element element, AbstractBeanDefinition definition, ParserContext parserContext) {
        return BEAN_NAME;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        // getAttribute returns an empty string for a missing attribute, which keeps the
        // processor's default order. A value that is not an integer makes parseInt throw.
        String order = element.getAttribute("order");
        if (StringUtils.hasLength(order)) {
            builder.addPropertyValue("order", Integer.parseInt(order));
        }
    }
}

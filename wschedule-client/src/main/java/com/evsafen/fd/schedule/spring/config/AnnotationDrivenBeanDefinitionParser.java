/*
 * Parses the annotation-driven XML element into a bean definition for
 * WScheduleAnnotationBeanPostProcessor, in the same way as the @EnableWSchedule route. The order
 * and exportPort attributes become property values. An exportPort written as ${key} is read as key
 * from the wschedule.properties MapConfig while the XML is parsed.
 */
package com.evsafen.fd.schedule.spring.config;

import com.evsafen.common.io.MapReader;
import com.evsafen.fd.wconfig.client.conf.support.MapConfig;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Parser for the {@code annotation-driven} element.
 */
class AnnotationDrivenBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    public static final String BEAN_NAME = "wscheduleAnnotationBeanPostProcessor";

    @Override
    protected String getBeanClassName(Element element) {
        return WScheduleAnnotationBeanPostProcessor.class.getName();
    }

    @Override
    protected String resolveId(Element element, AbstractBeanDefinition definition, ParserContext parserContext) {
        return BEAN_NAME;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        // An XML context may have no annotation processing, so the exporter start is named here.
        builder.setInitMethodName("postConstruct");
        // getLocalName compares without the namespace prefix. Any other element gets the init
        // method but no properties.
        if (element.getLocalName().equals("annotation-driven")) {
            String order = element.getAttribute("order");
            if (StringUtils.hasLength(order)) {
                builder.addPropertyValue("order", Integer.parseInt(order));
            }

            // 是否开启接口暴露端口
            String exportPort = element.getAttribute("exportPort");
            Integer port;
            if (StringUtils.hasLength(exportPort)) {
                // Only a value that both starts with ${ and ends with } is looked up as a key;
                // anything else must parse as an int.
                if (exportPort.startsWith("${") && exportPort.endsWith("}")) {
                    MapConfig mapConfig = MapConfig.get("wschedule.properties");
                    port = MapReader.from(mapConfig.asMap()).getInteger(exportPort.substring("${".length(), exportPort.length() - "}".length()));
                } else {
                    port = Integer.parseInt(exportPort);
                }
                builder.addPropertyValue("exportPort", port);
            }
        }
    }

    /**
     * Prints the key sliced from ${a}: the length is 4, substring(2, 3) is taken, and the result
     * is a.
     */
    public static void main(String[] args) {
        String text = "${a}";
        System.out.println(text.substring("${".length(), text.length() - "}".length()));
    }
}

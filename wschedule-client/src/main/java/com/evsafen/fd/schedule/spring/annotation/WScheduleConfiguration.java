/*
 * Spring configuration that turns the attributes of @EnableWSchedule into a
 * WScheduleAnnotationBeanPostProcessor bean. Spring passes it the importing class's metadata
 * first, then calls the @Bean method, which reads order and exportPort from that saved state. An
 * exportPort of the form ${key} is looked up as key in the wschedule.properties MapConfig.
 */
package com.evsafen.fd.schedule.spring.annotation;

import com.evsafen.common.io.MapReader;
import com.evsafen.fd.schedule.spring.config.WScheduleAnnotationBeanPostProcessor;
import com.evsafen.fd.wconfig.client.conf.support.MapConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Configuration
class WScheduleConfiguration implements ImportAware {
    protected AnnotationAttributes enableWSchedule;

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        // fromMap returns null when the importing class has no @EnableWSchedule, and the next
        // check turns that into a startup failure.
        this.enableWSchedule = AnnotationAttributes.fromMap(importMetadata.getAnnotationAttributes(EnableWSchedule.class.getName(), false));
        if (this.enableWSchedule == null) {
            throw new IllegalArgumentException("@EnableWSchedule is not present on importing class " + importMetadata.getClassName());
        }
    }

    @Bean
    public WScheduleAnnotationBeanPostProcessor wscheduleAnnotationBeanPostProcessor() {
        Assert.notNull(this.enableWSchedule, "@EnableWSchedule annotation metadata was not injected");
        WScheduleAnnotationBeanPostProcessor bpp = new WScheduleAnnotationBeanPostProcessor();

        String order = this.enableWSchedule.getString("order");
        // An empty order keeps the processor's default. Any other text must parse as an int, or
        // startup fails with NumberFormatException.
        if (StringUtils.hasLength(order)) {
            bpp.setOrder(Integer.parseInt(order));
        }

        String exportPort = this.enableWSchedule.getString("exportPort");
        Integer port;
        if (exportPort != null && StringUtils.hasLength(exportPort)) {
            if (exportPort.startsWith("${") && exportPort.endsWith("}")) {
                MapConfig mapConfig = MapConfig.get("wschedule.properties");
                // Strips the two-character ${ and the one-character }, so ${a} becomes the key a
                // before the integer lookup.
                port = MapReader.from(mapConfig.asMap()).getInteger(exportPort.substring("${".length(), exportPort.length() - "}".length()));
            } else {
                port = Integer.parseInt(exportPort);
            }

            bpp.setExportPort(port);
        }

        return bpp;
    }

}

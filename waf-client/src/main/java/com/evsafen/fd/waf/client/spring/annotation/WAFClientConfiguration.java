/*
 * Configuration that reads the @EnableWAF attributes of the importing class through ImportAware
 * and uses them to build the WAF client bean post-processor. setImportMetadata must run before the
 * bean method, which asserts that the attributes were injected.
 */
package com.evsafen.fd.waf.client.spring.annotation;

import com.evsafen.fd.waf.client.spring.config.WAFClientAnnotationBeanPostProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Configuration
class WAFClientConfiguration implements ImportAware {

    protected AnnotationAttributes enableWAF;

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        // Passing false keeps class-valued attributes as Class objects; the map is null when the
        // importing class lacks @EnableWAF, which is rejected below.
        this.enableWAF = AnnotationAttributes.fromMap(
                importMetadata.getAnnotationAttributes(EnableWAF.class.getName(), false));
        if (this.enableWAF == null) {
            throw new IllegalArgumentException(
                    "@EnableWAF is not present on importing class " + importMetadata.getClassName());
        }
    }

    @Bean
    public WAFClientAnnotationBeanPostProcessor wafClientAnnotationBeanPostProcessor() {
        Assert.notNull(this.enableWAF, "@EnableWAF annotation metadata was not injected");
        WAFClientAnnotationBeanPostProcessor bpp = new WAFClientAnnotationBeanPostProcessor();
        // A non-empty order is parsed with Integer.parseInt, so "10" sets order 10 and a
        // non-numeric string fails with NumberFormatException while the bean is created.
        String order = this.enableWAF.getString("order");
        if (StringUtils.hasLength(order)) {
            bpp.setOrder(Integer.parseInt(order));
        }
        return bpp;
    }
}

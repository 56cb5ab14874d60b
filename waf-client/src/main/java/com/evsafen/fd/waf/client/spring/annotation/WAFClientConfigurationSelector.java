/*
 * Import selector that, whatever metadata it gets, names WAFClientConfiguration as the one class
 * to import.
 */
package com.evsafen.fd.waf.client.spring.annotation;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

class WAFClientConfigurationSelector implements ImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        return new String[]{WAFClientConfiguration.class.getName()};
    }

}

/*
 * Always imports WScheduleConfiguration alone and ignores the importing class's metadata;
 * @EnableWSchedule reaches it through this selector.
 */
package com.evsafen.fd.schedule.spring.annotation;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

class WScheduleConfigurationSelector  implements ImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        return new String[]{WScheduleConfiguration.class.getName()};
    }
}

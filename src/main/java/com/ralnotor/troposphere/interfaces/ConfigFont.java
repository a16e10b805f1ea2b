package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a Font field from a config font object (see Font).
 * Read by ConfigUtils.initConfigValues; path is relative to the controller's config address.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigFont {
    String path();

    boolean isOptional() default false;
}

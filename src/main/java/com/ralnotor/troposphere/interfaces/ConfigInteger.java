package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills an int field from the config, multiplied by multiplier (e.g. seconds to milliseconds).
 * Read by ConfigUtils.initConfigValues; path is relative to the controller's config address.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigInteger {
    String path();

    boolean isOptional() default false;

    int defaultValue() default 0;

    int multiplier() default 1;
}

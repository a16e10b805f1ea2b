package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a String field from the config. nullIfMissing gives null instead of defaultValue;
 * isPathAbsolute takes path as a config path of its own rather than relative to the controller.
 * Read by ConfigUtils.initConfigValues.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigString {
    String path();

    boolean isOptional() default false;

    String defaultValue() default "";

    boolean nullIfMissing() default false;

    boolean isPathAbsolute() default false;
}

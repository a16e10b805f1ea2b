package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field from a config array: type "" gives the JSONArray, "string" a List<String>.
 * Read by ConfigUtils.initConfigValues; path is relative to the controller's config address.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigArray {
    String path();

    boolean isOptional() default false;

    String type() default "";
}

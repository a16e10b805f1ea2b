package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a String field with the resolved URL of a config resource (a URL or a list of alternatives).
 * Read by ConfigUtils.initConfigValues; path is relative to the controller's config address.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigUrl {
    String path();

    boolean isOptional() default false;
}

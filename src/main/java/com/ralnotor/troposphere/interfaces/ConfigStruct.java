package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with a new instance of its type whose own annotated fields are read from the config object at path.
 * Read by ConfigUtils.initConfigValues; path is relative to the controller's config address.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigStruct {
    String path();

    boolean isOptional() default false;
}

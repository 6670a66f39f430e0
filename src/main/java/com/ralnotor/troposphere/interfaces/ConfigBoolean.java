package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a boolean field from the config value at path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigBoolean {
	String path();
	boolean isOptional() default false;
	boolean defaultValue() default false;
}

package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a String field from the config value at path (relative to the controller's address unless isPathAbsolute).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigString {
	String path();
	boolean isOptional() default false;
	String defaultValue() default "";
	/** A missing optional value gives null instead of defaultValue. */
	boolean nullIfMissing() default false;
	boolean isPathAbsolute() default false;
}

package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with the config array at path: the JSONArray itself, or with type "string" a list of strings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigArray {
	String path();
	boolean isOptional() default false;
	String type() default "";
}

package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Creates the field's object and fills its own annotated fields; path (empty: the controller's own entry) must exist unless optional.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigStruct {
	String path() default "";
	boolean isOptional() default false;
}

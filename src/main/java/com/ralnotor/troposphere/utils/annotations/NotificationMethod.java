package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that NotificationCenter.bind registers for the named messages. The method takes
 * no arguments or one NotificationCenter.AppMessage. value and messages are both read (Kotlin
 * callers use the positional form, Java callers name messages).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotificationMethod {
	String[] value() default {};
	String[] messages() default {};
}

/*
 * Runtime-retained annotation holding four optional settings, which default to false or an empty
 * string and can be read through reflection.
 */
package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TroposphereController {
	boolean cacheEnabled() default false;
	boolean isModal() default false;
	String preferences() default "";
	String mimeType() default "";
}

/*
 * Runtime-visible method annotation carrying a skip flag that defaults to false.
 */
package xtc.server.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface Interception {
	public boolean skip() default false;
}

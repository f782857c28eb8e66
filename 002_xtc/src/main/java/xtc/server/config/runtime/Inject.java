package xtc.server.config.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify an injected dependency. A dependency is described with
 * its id for lookup in the context information and whether the dependency must be met.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
  
  /**
   * Lookup name in the context information; the empty default carries no name.
   */
  String name() default "";

  /**
   * When true, the dependency must be fulfilled.
   */
  boolean required() default true;

}

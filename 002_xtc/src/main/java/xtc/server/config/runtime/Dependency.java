package xtc.server.config.runtime;

import java.lang.reflect.Method;

/**
 * Represents a dependency to another module.
 *
 */
public interface Dependency {

  /**
   * Returns the setter method to inject the dependency.
   * @return the setter method to inject the dependency
   */
  public Method getMethod();

  /**
   * Sets the setter method to inject the dependency.
   * @param method the setter method to inject the dependency
   */
  public void setMethod(Method method);

  /**
   * Returns the type of the dependency.
   * @return the type of the dependency
   */
  public Class<?> getType();

  /**
   * Sets the type of the dependency.
   * @param type the type of the dependency
   */
  public void setType(Class<?> type);

  /**
   * Returns whether the dependency must be fulfilled.
   * @return <code>true</code> if dependency must be fulfilled
   */
  public boolean isRequired();

  /**
   * Sets whether the dependency must be fulfilled.
   * @param required value to set
   */
  public void setRequired(boolean required);

}

/*
 * Mutable holder of one setter dependency: the setter, the type it is served with and whether it
 * is required. ConfigManager.loadResource reads these three to find or load the resource and
 * invoke the setter.
 */
package xtc.server.config.runtime;

import java.lang.reflect.Method;

/**
 * A dependency of a resource, injected through a setter.
 */
public class DependencyImpl implements Dependency {

  private Method method;

  private Class<?> type;

  private boolean required;

  public DependencyImpl() {
  }

  public Method getMethod() {
    return method;
  }

  public void setMethod(Method method) {
    this.method = method;
  }

  public Class<?> getType() {
    return type;
  }

  public void setType(Class<?> type) {
    this.type = type;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  @Override
  public String toString() {
    // Unset fields print as null; type String, setter setName and required give "java.lang.String
    // via setName (required)".
    return (type != null ? type.getName() : null) + " via "
      + (method != null ? method.getName() : null) + (required ? " (required)" : "");
  }
}

/*
 * Builds a DependencyDeclaration by scanning a resource's public methods for the Inject
 * annotation. Each annotated method becomes a Dependency that records the method, its first
 * parameter type and the annotation's required flag. The declaration's id stays unset. One
 * annotated method that is not a usable setter, or whose parameter type is unsuitable, aborts the
 * whole analysis with an XTCexception.
 */
package xtc.server.config.runtime;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import xtc.server.XTCexception;
import xtc.server.config.Resource;

/**
 * Inspects a resource class using a reflective approach.
 *
 */
public class ResourceAnalyzer {

  /**
   * Only static helpers are offered, so no instances are made.
   */
  private ResourceAnalyzer() {
  }

  public static DependencyDeclaration analyze(Resource resource)
      throws XTCexception {
    DependencyDeclaration decl = null;
    decl = new DependencyDeclaration();
    Class<?> resourceClass = resource.getClass();
    // getMethods yields public methods, inherited ones included, so annotated non-public methods
    // are never seen.
    Method[] methods = resourceClass.getMethods();
    for (Method m : methods) {
      Inject injector = m.getAnnotation(Inject.class);
      if (injector != null) {
        Dependency field = readDependencyField(resourceClass, m, injector);
        decl.addDependency(field);
      }
    }

    return decl;
  }

  private static Dependency readDependencyField(Class<?> resourceClass,
      Method m, Inject setter) throws XTCexception {
    if (!isSetter(m)) {
      throw new XTCexception(String.format(
          "Method %s is not a valid setter for a dependency.", m.getName()));
    }
    DependencyImpl dependency = new DependencyImpl();
    dependency.setMethod(m);
    dependency.setRequired(setter.required());
    // Only the first parameter's type is read, and it becomes the dependency type.
    Class<?> depClass = m.getParameterTypes()[0];
    if (!isValidDependency(depClass)) {
      throw new XTCexception(String.format(
          "Method %s has not a valid parameter type for a dependency.",
          m.getName()));
    }
    dependency.setType(depClass);
    return dependency;
  }

  /**
   * Rejects arrays, annotation types and primitives, so setCount(int) or setItems(String[]) fail
   * while class and interface types pass.
   */
  private static boolean isValidDependency(Class<?> potentialDependency) {
    return !potentialDependency.isArray()
        && !potentialDependency.isAnnotation()
        && !potentialDependency.isPrimitive();
  }

  /**
   * A setter here is a public, non-abstract method returning void; neither its name nor its
   * parameter count is checked.
   */
  private static boolean isSetter(Method m) {
    boolean isSetter = false;
    if ((m.getReturnType().equals(Void.TYPE))
        && Modifier.isPublic(m.getModifiers())
        && !Modifier.isAbstract(m.getModifiers())) {
      isSetter = true;
    }
    return isSetter;
  }
}

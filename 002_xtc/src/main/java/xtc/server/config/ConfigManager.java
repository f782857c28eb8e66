package xtc.server.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xtc.server.XTCexception;
import xtc.server.config.runtime.Dependency;
import xtc.server.config.runtime.DependencyDeclaration;
import xtc.server.config.runtime.ResourceAnalyzer;

/**
 * The registry of the server's resources. A resource is loaded once; the {@code @Inject} setters
 * of a {@link Resource} are served by type with the loaded resources, then it is initialised.
 */
public class ConfigManager {

  private static final Map<Class<?>, Object> resources = new ConcurrentHashMap<Class<?>, Object>();

  private ConfigManager() {
  }

  /**
   * Load the resource of the given type, or return it if it is loaded already.
   *
   * @throws XTCexception if it cannot be built or a required dependency cannot be met.
   */
  public static synchronized <T> T loadResource(Class<T> type) throws XTCexception {
    // A loaded resource that is an instance of type also counts, even if it was loaded under a
    // subtype.
    T loaded = getResource(type);
    if (loaded != null) {
      return loaded;
    }
    T instance;
    try {
      // Needs a public no-argument constructor. Any failure to build is wrapped.
      instance = type.getConstructor().newInstance();
    } catch (Exception e) {
      throw new XTCexception(new Exception(String.format("Could not create resource %s.",
          type.getName()), e));
    }
    if (instance instanceof Resource) {
      Resource resource = (Resource) instance;
      DependencyDeclaration decl = ResourceAnalyzer.analyze(resource);
      for (Dependency dep : decl.getDependencies()) {
        Object found = getResource(dep.getType());
        if (found == null && dep.isRequired()) {
          // Only required dependencies are loaded here; an optional one is injected only if it is
          // loaded already. The lock is reentrant, so this recursion works. Required dependencies
          // must not form a cycle, because a resource is registered only at the end.
          found = loadResource(dep.getType());
        }
        if (found != null) {
          try {
            dep.getMethod().invoke(resource, found);
          } catch (Exception e) {
            throw new XTCexception(new Exception(String.format(
                "Could not inject %s into resource %s.", dep, type.getName()), e));
          }
        }
      }
      // No server entry point hands runtime arguments over, so the resources get none.
      resource.init(null);
    }
    // Registered only after injection and init succeed, so a failed load leaves nothing behind and
    // a later call tries again.
    resources.put(type, instance);
    return instance;
  }

  /**
   * Get the loaded resource of the given type.
   *
   * @return The resource or null if none is loaded.
   */
  public static <T> T getResource(Class<T> type) {
    Object resource = resources.get(type);
    if (resource == null) {
      // With several matches, the first in the map's iteration order wins.
      for (Object candidate : resources.values()) {
        if (type.isInstance(candidate)) {
          resource = candidate;
          break;
        }
      }
    }
    return type.cast(resource);
  }
}

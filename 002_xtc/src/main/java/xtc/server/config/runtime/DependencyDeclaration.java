package xtc.server.config.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a list of dependencies declared by a resource.
 *
 */
public class DependencyDeclaration {

  /**
   * Identifier of the declaring resource; stays null when the no-argument constructor is used.
   */
  private String id;

  private List<Dependency> dependencies;

  public DependencyDeclaration() {
    this.dependencies = new ArrayList<Dependency>();
  }

  public DependencyDeclaration(String id) {
    this.id = id;
    this.dependencies = new ArrayList<Dependency>();
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(String id) {
    this.id = id;
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(this.getClass().getName()+": "+id);
    for(Dependency dep : dependencies)
    {
      builder.append("\n   "+dep);
    }
    return builder.toString();
  }
  
  /**
   * Returns the live backing list, so changes made by callers alter this declaration.
   */
  public Collection<Dependency> getDependencies() {
    return dependencies;
  }

  public boolean addDependency(Dependency resource) {
    dependencies.add(resource);
    return true;
  }

  /**
   * Removes the first dependency whose type has the given fully qualified class name.
   */
  public boolean removeDependency(String id) {
    for (Dependency r : dependencies) {
      if (r.getType().getName().equals(id)) {
        dependencies.remove(r);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false when the given collection is empty; a null collection throws
   * NullPointerException.
   */
  public boolean addDependencies(Collection<Dependency> deps) {
    return dependencies.addAll(deps);
  }

}

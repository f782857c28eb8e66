/*
 * Checks that loading a resource injects its @Inject dependency before init, registers both
 * objects for later lookup, and returns the same instance on a second load. Also checks that a
 * dependency declaration drops a dependency named by its type.
 */
package xtc.server.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xtc.server.config.runtime.DependencyDeclaration;
import xtc.server.config.runtime.Inject;
import xtc.server.config.runtime.ResourceAnalyzer;
import xtc.server.taSvc.thread.JobScheduler;

public class ConfigManagerTest {

  public static class InjectedResource implements Resource {
    JobScheduler scheduler;
    boolean initialised;

    @Inject
    public void setScheduler(JobScheduler scheduler) {
      this.scheduler = scheduler;
    }

    public void init(RuntimeArgs args) {
      // Records whether the setter ran before init, so the first test can tell that injection came
      // first.
      initialised = scheduler != null;
    }
  }

  public static class NeverLoaded {
  }

  @Test
  public void testLoadInjectsRequiredDependencyBeforeInit() throws Throwable {
    InjectedResource resource = ConfigManager.loadResource(InjectedResource.class);
    assertTrue(resource.initialised);
    assertNotNull(resource.scheduler);
    assertSame(resource.scheduler, ConfigManager.getResource(JobScheduler.class));
    // A second load returns the cached instance rather than a new one.
    assertSame(resource, ConfigManager.loadResource(InjectedResource.class));
    // A class that was never loaded gives null instead of being created on lookup.
    assertNull(ConfigManager.getResource(NeverLoaded.class));
  }

  @Test
  public void testRemoveDependencyByTypeName() throws Throwable {
    DependencyDeclaration decl = ResourceAnalyzer.analyze(new InjectedResource());
    assertTrue(decl.removeDependency(JobScheduler.class.getName()));
    assertTrue(decl.getDependencies().isEmpty());
  }
}

package xtc.server.config;

/**
 * A resource loaded by the {@link ConfigManager}.
 */
public interface Resource {

  /**
   * Initialise the resource after its dependencies are injected.
   *
   * @param args The runtime arguments, may be null.
   */
  public void init(RuntimeArgs args);
}

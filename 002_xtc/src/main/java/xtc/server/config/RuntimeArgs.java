package xtc.server.config;

/**
 * The runtime arguments handed to the resources.
 */
public class RuntimeArgs {

  private final String[] args;

  public RuntimeArgs(String[] args) {
    this.args = args;
  }

  /** The command line arguments. */
  public String[] getArgs() {
    // The array is handed out as stored, so changes to it are seen by every holder.
    return args;
  }
}

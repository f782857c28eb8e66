package xtc.server.xmlSvc2.optimizer.implMgr;

/**
 * Factory-Class for ImplementationManager.
 * 
 * 
 */
public class ImplementationManagerFactory {

    /**
     * ImplementationManager to be used.
     */
    private static ImplementationManager manager;

    /**
     * Creates a new ImplementationManagerFactory.
     */
    public ImplementationManagerFactory() {
        super();
    }

    /**
     * Creates and returns a new ImplementationManager if this is the first
     * call. Afterwards the old ImplementationManager is returned.
     * 
     * @return the ImplementationManager.
     */
    public static ImplementationManager newInstance() {
        // The instance is created lazily and shared through a static field. There is no
        // synchronization, so concurrent first calls may create more than one manager.
        if (ImplementationManagerFactory.manager == null) {
            ImplementationManagerFactory.manager = new ImplementationManagerImpl();
        }
        return ImplementationManagerFactory.manager;
    }

}

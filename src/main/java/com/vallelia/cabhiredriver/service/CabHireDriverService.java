/*
 * Base for services built from a ServiceManager. It caches the manager's ServiceContext at
 * construction for subclasses, and init is an empty hook they can override.
 */
package com.vallelia.cabhiredriver.service;

public class CabHireDriverService {

    private ServiceManager serviceManager;
    protected ServiceContext context;

    public CabHireDriverService (ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
        this.context = serviceManager.getServiceContext();
    }

    protected ServiceContext getServiceContext() { return context; }
    protected ServiceManager getServiceManager() { return serviceManager; }
    public void init() {}
}

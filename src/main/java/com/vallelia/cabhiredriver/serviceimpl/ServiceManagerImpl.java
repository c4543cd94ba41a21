/*
 * Creates and holds the app's services. Each class in DefaultServices is built by reflection
 * through its public constructor that takes a ServiceManager, and this manager is passed in. The
 * new service is then initialised and stored under its class. Reflection failures propagate out of
 * the public constructor as checked exceptions.
 */
package com.vallelia.cabhiredriver.serviceimpl;

import com.vallelia.cabhiredriver.service.CabHireDriverService;
import com.vallelia.cabhiredriver.service.ServiceContext;
import com.vallelia.cabhiredriver.service.ServiceManager;
import com.vallelia.cabhiredriver.service.WebDataService;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ServiceManagerImpl implements ServiceManager {


    /**
     * Services are constructed and initialised in the order of this array.
     */
    private static final Class<?>[] DefaultServices = {WebDataServiceImpl.class};



    private ServiceContext serviceContext;

    /**
     * Keyed by implementation class, so lookups use WebDataServiceImpl.class, not the interface.
     */
    private HashMap<Class<?>, Object> services;

    public ServiceManagerImpl(ServiceContext serviceContext) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        this(serviceContext, DefaultServices);
    }

    private ServiceManagerImpl(ServiceContext serviceContext, Class<?>[] serviceClasses) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        this.serviceContext = serviceContext;
        services = new HashMap<>();

        for (Class<?> serviceClass : serviceClasses) {
            //Note: Only classes implementing CabHireDriverService are accepted.
            CabHireDriverService service = (CabHireDriverService) serviceClass.getConstructor(ServiceManager.class).newInstance(this);
            // init runs before the service is stored, so during init neither this service nor the
            // ones after it can be looked up through this manager.
            service.init();
            services.put(serviceClass, service);
        }
    }

    @Override
    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    @Override
    public WebDataService getWebDataService() {
        // Returns null if WebDataServiceImpl is not among the registered classes.
        return (WebDataService) services.get(WebDataServiceImpl.class);
    }
}

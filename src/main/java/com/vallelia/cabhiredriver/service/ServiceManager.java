/*
 * Gives services the shared ServiceContext and the WebDataService instance.
 */
package com.vallelia.cabhiredriver.service;

public interface ServiceManager {
    ServiceContext getServiceContext();
    WebDataService getWebDataService();
}

/*
 * Adapts an Application to ServiceContext by returning, unchanged, the instance given to the
 * constructor.
 */
package com.vallelia.cabhiredriver.service;

import android.app.Application;

public class AndroidServiceContext implements ServiceContext {
    private Application mApp;
    public AndroidServiceContext(Application app) {
        this.mApp = app;
    }
    @Override
    public Application getApplication() {
        return mApp;
    }
}

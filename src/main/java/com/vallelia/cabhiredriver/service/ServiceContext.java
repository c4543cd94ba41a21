/*
 * Supplies the Android Application that services built on ServiceManager use.
 */
package com.vallelia.cabhiredriver.service;

import android.app.Application;

public interface ServiceContext {
    Application getApplication();
}

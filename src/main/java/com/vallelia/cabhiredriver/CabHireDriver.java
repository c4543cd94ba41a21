/*
 * Sets up app-wide services when the process starts and builds the ServiceManager off the main
 * thread. onCreate installs the ViewPump font interceptor, turns off Firebase disk persistence and
 * publishes the application context in a static field. It then creates the AndroidServiceContext
 * and starts an AsyncTask that constructs ServiceManagerImpl from it. getServiceManager polls
 * until that task has assigned the field, and both sides lock the application instance.
 */
package com.vallelia.cabhiredriver;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.facebook.stetho.Stetho;
import com.google.firebase.database.FirebaseDatabase;
import com.vallelia.cabhiredriver.service.AndroidServiceContext;
import com.vallelia.cabhiredriver.service.ServiceManager;
import com.vallelia.cabhiredriver.serviceimpl.ServiceManagerImpl;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class CabHireDriver extends Application {

    private ServiceManager serviceManager;
    private AndroidServiceContext serviceContext;
    public static Context appContext;

    private void initServiceManager() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                // Same monitor as the final read in getServiceManager, so that read waits until
                // this block has released the lock.
                synchronized (CabHireDriver.this) {
                    try {
                        serviceManager = new ServiceManagerImpl(serviceContext);
                    } catch (Exception ex) {
                        // A failing constructor is rethrown unchecked on the background thread,
                        // and serviceManager stays null.
                        throw new RuntimeException(ex);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };

        // doInBackground ignores its params, so the three nulls carry nothing.
        task.execute((Void) null, (Void) null, (Void) null);
    }

    public ServiceManager getServiceManager() {

        // Blocks until the background task has created the service manager
        while (serviceManager == null) {
            try {
                // Polls every 100 ms. An interrupt is only logged and the wait goes on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (this) {
            return serviceManager;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder().setDefaultFontPath(
                        "fonts/RobotoCondensed-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath).build()));
        ViewPump.init(builder.build());
        // Firebase accepts this setting only before the database instance is otherwise used, which
        // is why it runs this early.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);

        appContext = getApplicationContext();

        // Assigned before initServiceManager so the background task reads a non-null context.
        serviceContext = new AndroidServiceContext(this);
        Stetho.initializeWithDefaults(this);

        initServiceManager();


    }

}

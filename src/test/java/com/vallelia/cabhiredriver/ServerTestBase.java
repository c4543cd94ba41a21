package com.vallelia.cabhiredriver;

import com.vallelia.cabhiredriver.stubserver.StubServer;

import org.junit.BeforeClass;

/**
 * Base of the tests that run against the stand-in server: starts it (once per class loader, so once
 * per Robolectric sandbox, on a free port) and points HttpHelper at it through cabhire.server.
 */
public abstract class ServerTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startStandInServer() {
        server = StubServer.start();
        System.setProperty("cabhire.server", server.getUrl());
    }
}

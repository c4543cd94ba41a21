package com.vallelia.cabhiredriver;

import com.vallelia.cabhiredriver.stubserver.StubServer;

import org.junit.Before;

/**
 * Base of the tests that run against the stand-in server: starts it (once per class loader, so once
 * per Robolectric sandbox, on a free port) with its route snapper, and points HttpHelper at it
 * through cabhire.server.
 */
public abstract class ServerTestBase {

    protected static StubServer server;

    @Before
    public void startStandInServer() {
        server = StubServer.start();
        System.setProperty("cabhire.server", server.getUrl());
    }
}

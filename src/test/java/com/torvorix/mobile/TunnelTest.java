/*
 * Gives every test a fresh TunnelFixture before it runs and closes it afterwards; subclasses reach
 * the fixture as f and its TunnelModule as tunnel.
 */
package com.torvorix.mobile;

import com.torvorix.mobile.modules.TunnelModule;

import org.junit.After;
import org.junit.Before;

/** A test of TunnelModule jobs, each with its own fixture. */
public abstract class TunnelTest extends AppTest {
    protected TunnelFixture f;
    protected TunnelModule tunnel;

    @Before
    public void setUpTunnel() throws Exception {
        f = new TunnelFixture();
        tunnel = f.tunnel;
    }

    @After
    public void closeTunnel() {
        f.close();
    }
}

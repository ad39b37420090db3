/*
 * Test classes extend this class to get the Robolectric runner and the removal of all Timber trees
 * after each test.
 */
package com.torvorix.mobile;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

/**
 * Robolectric starts MainApplication anew for each test in one process, so the Timber trees each
 * start plants are uprooted after the test, as a new process would have none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void uprootTimberTrees() {
        Timber.uprootAll();
    }
}

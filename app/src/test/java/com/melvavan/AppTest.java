/*
 * Base class of the app's Robolectric tests. Each test assigns host, usually through Host.launch,
 * and finish shuts that app down so the next test starts from a new one.
 */
package com.melvavan;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test that launches the app under Robolectric; the process ends after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @After
    public void finish() {
        // host stays null in a test that fails before launching, and then there is nothing to
        // finish.
        if (host != null) {
            host.finish();
        }
    }
}

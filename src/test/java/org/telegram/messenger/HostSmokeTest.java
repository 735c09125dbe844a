package org.telegram.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welnotec.org.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class HostSmokeTest {
    @Test
    public void resourcesLoad() {
        assertEquals("StartChat", RuntimeEnvironment.getApplication().getString(R.string.AppName));
    }
}

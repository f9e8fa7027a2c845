/*
 * Checks under Robolectric that the app's generated R and the bodyreshape package's R give
 * app_name the same resource id.
 */
package com.syronix.android.snap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void bodyReshapeRSharesTheAppNameId() {
        assertEquals(R.string.app_name, com.syronix.android.bodyreshape.R.string.app_name);
    }
}

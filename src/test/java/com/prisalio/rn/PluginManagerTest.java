/*
 * Checks that a freshly built JsHost exposes exactly these seven modules, keyed by the names
 * JavaScript looks them up by; an extra or missing module fails the set comparison.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    @Test
    public void registersEveryModuleUnderItsJsName() {
        JsHost host = new JsHost();
        // Set equality ignores order but not count, so a module registered under a second name
        // also fails.
        assertEquals(Set.of("NativeHelper", "UMShareModule", "BitmapModule", "ImageColorModule", "PayModule",
                "MiPushHelper", "CodeUpdater"), host.modules.keySet());
    }
}

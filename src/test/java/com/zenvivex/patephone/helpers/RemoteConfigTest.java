/*
 * Seeds RemoteConfigManager's static fields with the opposite of the expected values, launches the
 * app and waits until start has replaced all three from remote_config_defaults.
 */
package com.zenvivex.patephone.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void startTakesItsValuesFromTheBundledDefaults() {
        // Each seed differs from its default, so a field that start leaves untouched fails its
        // check.
        RemoteConfigManager.dailyFreeMinutes = -1;
        RemoteConfigManager.useClassicDialog = true;
        RemoteConfigManager.showAdsInfoBubble = false;
        TestApp.launch();
        Wait.until("daily free minutes from remote_config_defaults", () -> RemoteConfigManager.dailyFreeMinutes == 10);
        assertFalse(RemoteConfigManager.useClassicDialog);
        assertTrue(RemoteConfigManager.showAdsInfoBubble);
    }
}

/*
 * Launches the app from its start and checks two things: the first screen is the StartActivity
 * splash, and the app instance AppContext returns for that screen is the Robolectric application
 * itself.
 */
package com.belretro.yjxyuetv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuetv.activity.StartActivity;
import com.belretro.yjxyuetv.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheSplashWithTheAppAsApplication() {
        AppHost host = AppHost.launch(new File("target/screens/StartTest"));
        assertTrue(host.top() instanceof StartActivity);
        assertSame(AppContext.getAppInstance(host.top()), RuntimeEnvironment.getApplication());
    }
}

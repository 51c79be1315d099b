/*
 * Stops the stub server and checks that the splash screen then routes to NoInternet, whose
 * try-again button starts the splash screen again. Shop.down throws if any server still answers on
 * the port, so this test needs that port free.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void noServerShowsNoInternetWhoseTryAgainStartsSplashAgain() throws Exception {
        Shop.down();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // Peeks rather than takes, so the intent stays queued for the next line to remove.
        Shop.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(NoInternet.class.getName(), next.getComponent().getClassName());

        NoInternet noInternet = Robolectric.buildActivity(NoInternet.class, next).setup().get();
        noInternet.findViewById(R.id.btnAgainTry).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(noInternet).getNextStartedActivity().getComponent().getClassName());
    }
}

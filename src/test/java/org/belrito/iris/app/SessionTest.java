package org.belrito.iris.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.MessagingFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pconnect.connect.android.R;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void savedAccountStartsTheHomeScreen() {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        assertFalse(home.isFinishing());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG));
    }
}

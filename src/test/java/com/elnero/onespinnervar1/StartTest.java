package com.elnero.onespinnervar1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import com.elnero.onespinnervar1.activities.OpenVPNClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void firstStartLoadsDefaultConfigAndProfile() {
        start();
        assertEquals("1.0", text(R.id.config_version));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.profile)).getCount());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.networks)).getCount());
        assertTrue(new File(activity.getFilesDir(), "SampleVpnX.ovpn").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.type_dns).getVisibility());
    }
}

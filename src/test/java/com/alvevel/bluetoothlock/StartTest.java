package com.alvevel.bluetoothlock;

import com.alvevel.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartLeadsToPhoneLogin() {
        App app = new App().launch();
        assertEquals(LoginActivity.class, app.top().getClass());
    }
}

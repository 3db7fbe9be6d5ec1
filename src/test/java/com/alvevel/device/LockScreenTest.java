package com.alvevel.device;

import android.content.Intent;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Test
    public void showsTheLockWithItsTabs() {
        App app = new App();
        MyApplication.getInstance().setUserid(1);
        DeviceData lock = new DeviceData();
        lock.setDeviceid("AA:BB:CC:DD:EE:01");
        lock.setDevicename("Front door");
        lock.setProtocoltype((short) 1);
        lock.setIsshare((short) 0);
        app.open(new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("devicedata", lock)).settle();
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Front door", "Door lock", "Keys", "Offline", "Share", "Records", "Settings")));
    }
}

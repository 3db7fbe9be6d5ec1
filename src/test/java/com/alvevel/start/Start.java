package com.alvevel.start;

import com.alvevel.standin.FakeLock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start: runs Welcome in its host (Robolectric) against the stand-in server, with a stand-in
 * lock in range, follows the activities it starts, prints the screen it comes to and writes a PNG of
 * it to target/start.png.
 * mvn -q test-compile exec:java
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            App app = new App();
            // a new lock in range, unbound: protocol 1, known to the server's device registry
            FakeLock.inRange("C0:FF:EE:00:00:01", 1);
            app.server.registerNewProtocolLock("C0:FF:EE:00:00:01", "01", "01");
            app.launch();
            System.out.println("Screen: " + app.top().getClass().getName());
            for (String text : app.texts()) System.out.println("  " + text);
            File png = new File("target/start.png");
            app.png(png);
            System.out.println("Picture: " + png.getAbsolutePath());
        }
    }
}

/*
 * Runs the app as one Robolectric test so that it can be started from a command line. main hands
 * this class to JUnit, prints the trace of each failure to standard error and ends the process.
 */
package com.belretro.yjxyuetv.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start command: runs the app in Robolectric with the remote-control keys read from standard input. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit status is 0 only when the test passed and 1 otherwise, so a calling script can
        // tell the two apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        AppHost.launch(new File("target/screens")).run(System.in);
    }
}

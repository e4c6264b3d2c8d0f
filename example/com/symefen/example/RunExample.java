/*
 * Command-line entry that passes the image path to ExampleHost through a system property and runs
 * it with JUnitCore. It prints any failure traces and exits 0 on success, 1 on failure and 2 on
 * wrong arguments.
 */
package com.symefen.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the example app under Robolectric, its host: java RunExample IMAGE feeds the image to the
 * camera as preview frames and prints each activation and decode callback.
 */
public class RunExample {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: RunExample IMAGE");
            System.exit(2);
        }
        System.setProperty("example.image", args[0]);
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

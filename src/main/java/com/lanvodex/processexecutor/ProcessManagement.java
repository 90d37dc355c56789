package com.lanvodex.processexecutor;

/**
 * Starts commands in the background.
 */
public class ProcessManagement {

    public static void startProcess(ProcessExecutor executor) {
        new Thread(executor, "process-executor").start();
    }
}

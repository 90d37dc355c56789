package com.lanvodex.processexecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Told what a command run by ProcessExecutor writes, line by line and as a whole.
 */
public interface ProcessExecutorListener {

    void processOutputLines(String lines);

    void processOutputString(String output);

    void processErrorLines(String lines);

    void processErrorString(String error);

    // The flag stays true while the command runs
    void processRunning(AtomicBoolean processStatus);
}

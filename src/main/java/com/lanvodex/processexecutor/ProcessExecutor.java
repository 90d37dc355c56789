/*
 * Runs a command line, split on whitespace by Runtime.exec with no shell, on the calling thread:
 * run starts the process, hands over the live running flag, reads stderr on a common-pool task
 * while reading stdout itself, then waits for exit and passes both full texts on. waitTillComplete
 * blocks on a latch that run releases in its finally block, so a waiter wakes whether the command
 * succeeded or failed.
 */
package com.lanvodex.processexecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs one command and hands its output and errors to the listener. A command that cannot start
 * ends at once, its failure given to the error callbacks.
 */
public class ProcessExecutor implements Runnable {

    private static final Logger logger = LogManager.getLogger(ProcessExecutor.class);
    private final String command;
    private final ProcessExecutorListener listener;
    /**
     * The same object is handed to the listener, which can poll it; it turns true after exec
     * succeeds and false when run ends.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Counted down once in run's finally; after that it stays open, so later calls to
     * waitTillComplete return at once.
     */
    private final CountDownLatch completed = new CountDownLatch(1);

    public ProcessExecutor(String command, ProcessExecutorListener listener) {
        this.command = command;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Process process = Runtime.getRuntime().exec(command);
            running.set(true);
            listener.processRunning(running);
            // The error stream is read beside the output, so neither can fill up and block the command
            CompletableFuture<String> error = CompletableFuture.supplyAsync(
                    () -> readLines(process.getErrorStream(), listener::processErrorLines));
            // Returns at end of stream, which normally comes when the command exits and closes its
            // output.
            String output = readLines(process.getInputStream(), listener::processOutputLines);
            int exitCode = process.waitFor();
            listener.processOutputString(output);
            // Joined after waitFor, so the full error text is gathered before it is handed over.
            listener.processErrorString(error.join());
            logger.info(command + " exited with " + exitCode);
        } catch (IOException | InterruptedException e) {
            logger.error("Failed to run " + command, e);
            // Only the error callbacks get the exception text here, so processOutputString is
            // never called and processRunning is skipped when exec itself failed.
            listener.processErrorLines(e.getMessage());
            listener.processErrorString(e.getMessage());
        } finally {
            running.set(false);
            completed.countDown();
        }
    }

    /**
     * Blocks until the command has ended.
     */
    public void waitTillComplete() {
        try {
            completed.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the method then returns without the
            // command having ended.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Appends a newline after every line, so lines "one" and "two" give "one\ntwo\n"; a read
     * failure returns whatever was read before it.
     */
    private String readLines(InputStream stream, Consumer<String> lineListener) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineListener.accept(line);
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            logger.error("Failed to read from " + command, e);
        }
        return text.toString();
    }
}

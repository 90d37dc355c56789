/*
 * Runs commands through ProcessManagement on a background thread and waits with waitTillComplete,
 * so every callback has happened before the assertions read the recording listener. The cases
 * cover a command writing to both streams, a command that cannot start, and
 * CameraService.restartService invoking the systemctl found first on PATH.
 */
package com.lanvodex.processexecutor;

import com.lanvodex.monitor.CameraService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ProcessExecutorTest {

    // Keeps all that the executor tells it
    private static class RecordingListener implements ProcessExecutorListener {
        final List<String> outputLines = new ArrayList<>();
        final List<String> errorLines = new ArrayList<>();
        /**
         * Stay null unless the matching whole-text callback is called, which lets a test tell a
         * command that never started from one with empty output.
         */
        String output;
        String error;
        AtomicBoolean running;

        @Override
        public void processOutputLines(String lines) {
            outputLines.add(lines);
        }

        @Override
        public void processOutputString(String output) {
            this.output = output;
        }

        @Override
        public void processErrorLines(String lines) {
            errorLines.add(lines);
        }

        @Override
        public void processErrorString(String error) {
            this.error = error;
        }

        @Override
        public void processRunning(AtomicBoolean processStatus) {
            running = processStatus;
        }
    }

    /**
     * Returns only after run has finished, since the latch is released in its finally block.
     */
    private static RecordingListener run(String command) {
        RecordingListener listener = new RecordingListener();
        ProcessExecutor executor = new ProcessExecutor(command, listener);
        ProcessManagement.startProcess(executor);
        executor.waitTillComplete();
        return listener;
    }

    @Test
    void reportsBothStreamsAndWaitsForTheEnd(@TempDir Path dir) throws IOException {
        // The script interleaves the streams so the test can check that the stderr line is kept
        // apart from stdout, and its two stdout lines check the newline joining.
        Path script = Files.writeString(dir.resolve("both.sh"), "echo one\necho oops >&2\necho two\n");
        RecordingListener listener = run("sh " + script);
        assertEquals(List.of("one", "two"), listener.outputLines);
        assertEquals("one\ntwo\n", listener.output);
        assertEquals(List.of("oops"), listener.errorLines);
        assertEquals("oops\n", listener.error);
        // The listener holds the executor's own flag, which run resets to false at its end.
        assertFalse(listener.running.get());
    }

    @Test
    void aCommandThatCannotStartGoesToTheErrorCallbacks() {
        RecordingListener listener = run("no-such-command-here");
        // exec fails before the flag is handed over, so processRunning is never called and the
        // listener's flag stays null; only the two error callbacks in the catch block run.
        assertEquals(1, listener.errorLines.size());
        assertTrue(listener.error.contains("no-such-command-here"), listener.error);
        assertNull(listener.output);
    }

    // Surefire puts stubs/bin first on PATH; its systemctl appends its arguments to SYSTEMCTL_LOG
    @Test
    void restartServiceRestartsTheLocalService() throws IOException {
        Path log = Path.of(System.getenv("SYSTEMCTL_LOG"));
        // Deleting first leaves the log holding only the line from this call.
        Files.deleteIfExists(log);
        CameraService.restartService();
        assertEquals(List.of("restart tpcpilocal.service"), Files.readAllLines(log));
    }
}

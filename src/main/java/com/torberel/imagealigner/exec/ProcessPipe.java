/*
 * Connects a running aligner process to the application. Its stdout is drained by a StreamPumper,
 * its stderr is parsed line by line into progress events, and its stdin receives text commands
 * such as cancel and variation choice. start must be called first, because it creates the readers
 * and the writer that the other methods use. Both readers report their end by calling stop, and
 * awaitReady blocks until that has happened twice.
 */
package com.torberel.imagealigner.exec;

import com.torberel.imagealigner.Aligner;
import com.torberel.imagealigner.AlignerEvent;
import com.torberel.imagealigner.ProcessState;
import com.torberel.imagealigner.Stoppable;
import com.torberel.imagealigner.StreamPumper;
import com.torberel.imagealigner.ToolType;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ProcessPipe implements Stoppable {
    private Process process;
    private Aligner callback;
    /**
     * Holds the highest variation number seen in status lines, after the 100 offset is removed; it
     * stays at -1 until one is seen.
     */
    private int variation;
    /**
     * Set by a WAITING line and cleared by a RESUMED or FINISHED line.
     */
    private boolean cancelled;
    private ToolType mode;
    private boolean started;
    private PrintWriter writer;
    private long startTime;
    /**
     * Volatile so that awaitReady's polling thread sees the increments made from the reader
     * threads.
     */
    private volatile int readyCount;
    public static String cancelCommand = "cancel = 1";
    /**
     * The number is appended to this text before it is sent.
     */
    public static String variationCommand = "variation_choice = ";
    StreamPumper stdoutReader;
    ProcessErrorGobbler errorReader;

    public ProcessPipe(Process process, Aligner aligner, ToolType tool,
                       long start) {
        this.readyCount = 0;
        this.variation = -1;
        this.cancelled = false;
        this.started = false;
        this.process = process;
        this.callback = aligner;
        this.mode = tool;
        this.startTime = start;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void start(boolean readOutput, boolean readError) {
        // A second start is rejected; started becomes false again only after a FINISHED line.
        if (this.started)
            throw new RuntimeException(
                    "Can't call ProcessPipe.start() when it is already started");
        this.stdoutReader = new StreamPumper(this.process.getInputStream(),
                "IA-O>>", readOutput, "LP: close = 1");
        this.started = true;
        this.errorReader = new ProcessErrorGobbler(this.process.getErrorStream(),
                "IA-E>>", readError);
        this.stdoutReader.addListener(this);
        this.errorReader.addListener(this);
        this.writer = new PrintWriter(new OutputStreamWriter(this.process
                .getOutputStream()));
        this.stdoutReader.start();
        this.errorReader.start();
    }

    /**
     * Each write is followed by a newline and a flush; with flush true, the writer and the
     * process's input are closed, and any later write through the closed PrintWriter does not
     * throw but only sets its error flag.
     */
    private void writeLine(String text, boolean flush) {
        this.writer.write(text);
        this.writer.println();
        this.writer.flush();
        if (flush)
            this.writer.close();
    }

    public String toString() {
        // The error reader's history comes first, then the output reader's.
        StringBuffer result = new StringBuffer("PRINTING HISTROY:\n");
        result.append(errorReader.toString());
        result.append(stdoutReader.toString());
        return result.toString();
    }

    public void sendCancel() {
        this.writeLine(ProcessPipe.cancelCommand, true);

    }

    public void sendVariationChoice(int variation) {
        this.writeLine(ProcessPipe.variationCommand + variation, false);
    }

    /**
     * The code field carries the variation number, and the elapsed field carries the run's start
     * time rather than a duration.
     */
    public void emit(ProcessState type, String msg, int variation) {
        this.callback.dispatchEvent(new AlignerEvent.Builder(this.callback, type)
                .setTimestamp(System.currentTimeMillis()).setLine(msg).setCode(
                        variation).setElapsed(this.startTime).setTool(this.mode)
                .build());
    }

    public long getLastActivity() {
        long stdoutIdle = stdoutReader.getIdleTime();
        long errorIdle = errorReader.getIdleTime();
        // Returns the larger of the two idle times; for example, 300 and 1200 ms give 1200.
        return stdoutIdle <= errorIdle ? errorIdle : stdoutIdle;
    }

    public void abort() {
        emit(ProcessState.TERMINATED, "", this.variation);
        close();
    }

    public void close() {
        // Sends the text plus a newline, then closes the process's input before stopping both
        // readers.
        this.writeLine("\n", true);
        this.stdoutReader.stop();
        this.errorReader.stop();
    }

    public boolean isActive() {
        return true;
    }

    public boolean isStarted() {
        return this.started;
    }

    private class ProcessErrorGobbler extends StreamPumper {
        final ProcessPipe pipe;

        public ProcessErrorGobbler(InputStream is, String prefix) {
            super(is, prefix);
            this.pipe = ProcessPipe.this;
        }

        public ProcessErrorGobbler(InputStream is, String prefix, boolean echo) {
            super(is, prefix, echo, "LP: close = 1");
            this.pipe = ProcessPipe.this;
        }

        /**
         * Only lines that pass isKnownLine and that ProcessState.fromOutput maps to a state
         * produce an event; all other lines are ignored.
         */
        public void onLine(String line) {
            ProcessState state = null;
            if (this.isKnownLine(line) && (state = ProcessState.fromOutput(line)) != null) {
                String message = null;
                int lineVariation = 0;
                // The message is the trimmed text after the first '=', or the whole line when
                // there is none; when it parses as an integer it becomes the line's variation,
                // otherwise the variation stays 0.
                int index = line.indexOf('=');
                if (index == -1) {
                    message = line;
                } else {
                    message = line.substring(index + 1).trim();
                    try {
                        lineVariation = Integer.parseInt(message);
                    } catch (NumberFormatException numberformatexception) {
                    }
                }
                // Keeps the largest value seen and takes 100 off once when it is above 100; for
                // example, a line ending "= 103" with variation -1 gives 103 and then 3, and a
                // later "= 50" raises it to 50.
                if (lineVariation > this.pipe.variation) {
                    this.pipe.variation = lineVariation;
                }
                if (this.pipe.variation > 100) {
                    this.pipe.variation -= 100;
                }
                if (state == ProcessState.WAITING) {
                    this.pipe.cancelled = true;
                }
                // For FINISHED, the input is closed and the readers are stopped before the event
                // is emitted.
                if (state == ProcessState.FINISHED) {
                    this.pipe.cancelled = false;
                    this.pipe.started = false;
                    this.pipe.close();
                }
                if (state == ProcessState.RESUMED) {
                    this.pipe.cancelled = false;
                }
                this.pipe.emit(state, message, this.pipe.variation);
            }
        }

        /**
         * Accepts "LP:" lines and two INFO line prefixes; a null line never matches.
         */
        private boolean isKnownLine(String line) {
            if (line == null)
                return false;
            if (line.startsWith("LP:"))
                return true;
            if (line.startsWith("INFO: picking variaition choice"))
                return true;
            if (line.startsWith("INFO: received cancel request"))
                return true;
            return false;
        }
    }

    public void awaitReady() {
        System.err.println("Started waiting....");
        // Polls every 50 ms and returns after both readers have called stop, or when interrupted.
        while (true) {
            if (readyCount >= 2)
                break;
            try {
                Thread.sleep(50);
            } catch (InterruptedException InterEx) {
                InterEx.printStackTrace();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                return;
            }
        }
        System.err.println("Done waiting...");
    }

    /**
     * Synchronized because both reader threads call it, and awaitReady waits for the count to
     * reach 2.
     */
    public synchronized void stop() {
        readyCount++;
    }
}

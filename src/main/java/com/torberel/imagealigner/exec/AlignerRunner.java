/*
 * Runs the native aligner executable as a child process and reports its progress as events. A
 * single shared instance builds a command line from the thread and memory limits, the customer id,
 * the arguments of the file list, options, work directory and date checksum, and an optional tool
 * mode. It then starts the process and hands its streams to a ProcessPipe. The run methods are
 * synchronized and block until the process exits, while validate, prepareAlignment and
 * getElapsedTime act on the current run's pipe without the lock. getParameters starts a separate
 * short process only to read the properties it reports.
 */
package com.torberel.imagealigner.exec;

import com.torberel.client.registration.Registration;
import com.torberel.imagealigner.Aligner;
import com.torberel.imagealigner.AbstractBroadcaster;
import com.torberel.imagealigner.AlignerEvent;
import com.torberel.imagealigner.AlignerOptions;
import com.torberel.imagealigner.ArgumentProvider;
import com.torberel.imagealigner.CommandArgument;
import com.torberel.imagealigner.CommandLine;
import com.torberel.imagealigner.DateChecksum;
import com.torberel.imagealigner.FileList;
import com.torberel.imagealigner.ImageAligner;
import com.torberel.imagealigner.ProcessState;
import com.torberel.imagealigner.ResultCode;
import com.torberel.imagealigner.Stoppable;
import com.torberel.imagealigner.StreamPumper;
import com.torberel.imagealigner.ToolType;
import com.torberel.imagealigner.WorkDirectory;
import com.torberel.utils.AppSettings;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlignerRunner extends AbstractBroadcaster {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static Aligner instance;
    private ToolType runMode;
    /**
     * Computed once, when the class loads, from the install directory and the executable name.
     */
    public static String executablePath = ImageAligner.installDir.getAbsolutePath() + File.separator + ImageAligner.executableName;

    /**
     * A value of zero passes no -max_memory flag; a threadCount of 1 or less passes no
     * -max_threads flag.
     */
    private int maxMemory = 0;
    private int threadCount = 1;
    private long startTime;
    /**
     * Volatile because validate and getElapsedTime read it from other threads while launch blocks
     * in waitFor.
     */
    private volatile boolean running;
    private Process process;
    ProcessPipe pipe;

    private AlignerRunner() {
    }

    public synchronized static Aligner getInstance() {
        if (instance == null) instance = new AlignerRunner();
        return instance;
    }

    public synchronized ResultCode alignImages(FileList fileList,
                                               AlignerOptions options, WorkDirectory workDirectory) {
        // A null run mode means buildCommandLine adds no tool arguments; only execute sets
        // MONTAGE.
        runMode = null;
        return launch(fileList, options, workDirectory);
    }

    public synchronized void reset() {
    }

    public synchronized ResultCode stitchImages(FileList sourceFile,
                                                AlignerOptions options, WorkDirectory workDirectory) {
        runMode = null;
        return launch(sourceFile, options, workDirectory);
    }

    public synchronized ResultCode execute(FileList fileList,
                                           AlignerOptions options, WorkDirectory workDirectory) {
        runMode = ToolType.MONTAGE;
        return launch(fileList, options, workDirectory);
    }

    private ResultCode launch(FileList fileList, AlignerOptions options, WorkDirectory workDirectory) {
        startTime = System.currentTimeMillis();
        running = true;
        int resultCode = -1;
        int i;
        ProcessPipe started = null;
        Runtime runtime = Runtime.getRuntime();
        // The order of this list fixes the order of the providers' arguments on the command line,
        // and each element must be an ArgumentProvider.
        List args = Arrays.asList((Object[]) new Object[]{fileList, options,
                workDirectory, DateChecksum.getInstance()});

        String[] arr = null;
        CommandLine cmdLine = buildCommandLine(args);
        arr = cmdLine.flatten();

        try {
            process = runtime.exec(arr);
            // started holds the pipe only once exec has succeeded, so the wait further down is
            // skipped when the process could not start.
            started = pipe = new ProcessPipe(process, this, runMode, startTime);

            pipe.start(false, true);

            super.dispatchEvent(new AlignerEvent.Builder(this, ProcessState.STARTED).
                    setCode(0).setTool(runMode).setElapsed(startTime).build());

            // Blocks the calling thread, which still holds this object's lock, until the process
            // exits.
            resultCode = process.waitFor();
        } catch (Exception exception) {
            // Any failure, from exec or from an interrupted wait, is printed and leaves resultCode
            // at -1.
            exception.printStackTrace();
        }
        running = false;
        i = resultCode;

        ResultCode resultCodeObj = (ResultCode) ResultCode.fromValue(i, ResultCode.class);

        // Waits until both stream readers have stopped, so their final events are out before the
        // result is returned.
        if (started != null) started.awaitReady();

        this.reset2();

        return resultCodeObj;
    }

    /**
     * Writes the chosen variation number to the running process's input; pipe is only set once a
     * run has started, and this method always returns null.
     */
    public ResultCode prepareAlignment(AlignerOptions options, WorkDirectory workDirectory) {
        int variation = options.getVariationNumber();
        pipe.sendVariationChoice(variation);
        return null;
    }

    public void setLogStream(OutputStream outputstream) {
    }

    public synchronized ResultCode executeMontage(FileList fileList, AlignerOptions options, WorkDirectory workDirectory) {
        runMode = null;
        return launch(fileList, options, workDirectory);
    }

    public void setThreads(int threads) {
        this.threadCount = threads;
    }

    public void setMemoryLimit(int memorylimit) {
        this.maxMemory = memorylimit;
    }

    /**
     * Not synchronized, so another thread can call it while a run method holds the lock inside
     * waitFor; it returns at once when no run is active.
     */
    public void validate() {
        /* Ask the running process to cancel and wait until it has exited : */
        if (!this.running) return;
        // Sending cancel also closes the process's input, so no variation choice can be sent after
        // this.
        pipe.sendCancel();

        super.dispatchEvent(new AlignerEvent.Builder(this, ProcessState.CANCELED)
                .setTool(runMode).setElapsed(startTime).build());

        // launch clears running only after waitFor returns, so this loop ends only after the
        // process has exited.
        while (running) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        }

        this.reset2();
    }

    /**
     * Entries keep this order on the command line: executable, thread and memory limits, customer,
     * each provider's arguments in list order, then the tool's arguments when a run mode is set.
     * runMode.apply may rewrite the result. A later argument with an existing key replaces the
     * value at the earlier position.
     */
    public CommandLine buildCommandLine(List list) {
        CommandLine commandLine = new CommandLine();
        // The executable path is prefixed with a double quote on Windows only (AppSettings.isWindows
        // is set).
        String fileSep = "\"";
        if (!AppSettings.isWindows) {
            fileSep = "";
        }
        commandLine.addEntry((new CommandArgument.Builder(executablePath)).withKeyPrefix(fileSep).build());

        // Only values above the defaults produce flags.
        if (threadCount > 1)
            commandLine.addEntry((new CommandArgument.Builder("-max_threads")).withValue(threadCount).build());
        if (maxMemory > 0)
            commandLine.addEntry((new CommandArgument.Builder("-max_memory")).withValue(maxMemory).build());

        /* If a photographer has been provided, add it parameter. */
        String photographer = Registration.getPhotographerId().trim();
        // The customer flag needs both a non-blank trimmed photographer id and a license file.
        if (photographer.length() > 0 && ImageAligner.hasLicenseFile())
            commandLine.addEntry((new CommandArgument.Builder("-customer")).withValue(photographer).build());

        ArgumentProvider arguments;
        // The loop body casts the next element to ArgumentProvider, and the update step then adds
        // that provider's arguments, so each element is added right after it is read; an empty
        // list adds nothing.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); commandLine.addAll(arguments.toArguments()))
            arguments = (ArgumentProvider) iterator.next();

        if (runMode != null) {
            commandLine.addAll(runMode.toArguments());

            // apply receives the complete line, including the tool's own arguments, and its return
            // value replaces it.
            commandLine = runMode.apply(commandLine);
        }
        return commandLine;
    }

    /**
     * Both launch and validate call this once a run is over; it clears the process and run mode
     * and sets startTime to -1.
     */
    private void reset2() {
        process = null;
        running = false;
        runMode = null;
        startTime = -1L;
        reset();
    }

    public long getElapsedTime() {
        // While a run is active this returns the larger idle time of the pipe's two readers;
        // otherwise it returns -1.
        if (running) return pipe.getLastActivity();
        return -1L;
    }

    /**
     * Returns null when the license check fails or when starting or reading the process throws;
     * otherwise it returns the "LP:" key and value pairs read from the process's error stream.
     */
    public Map getParameters() {
        String[] arr = null;
        if (!ImageAligner.checkLicense()) {
            return null;
        }
        Map map = null;
        CommandLine cmdLine = new CommandLine();
        String fileSep = "\"";
        if (!AppSettings.isWindows) {
            fileSep = "";
        }
        cmdLine.addEntry(new CommandArgument.Builder(executablePath).withKeyPrefix(fileSep).build());
        cmdLine.addAll(DateChecksum.getInstance().toArguments());
        // The command line is the executable, the date checksum arguments, -reg_status 1 and, as
        // in buildCommandLine, an optional customer id.
        cmdLine.addEntry(new CommandArgument.Builder("-reg_status").withValue(1).build());
        String photographerId = Registration.getPhotographerId();
        if (photographerId.trim().length() > 0 && ImageAligner.hasLicenseFile()) {
            cmdLine.addEntry(new CommandArgument.Builder("-customer").withValue(photographerId).build());
        }
        // Counts stop calls from the two readers; stop is synchronized so that increments from
        // both reader threads are not lost.
        final class StreamListener implements Stoppable {
            private volatile int count;

            StreamListener() {
                count = 0;
            }

            public synchronized void stop() {
                count++;
            }

            /**
             * Polls every 500 ms until both readers have stopped; there is no timeout, and an
             * interrupt is only printed.
             */
            public void awaitDone() {
                do {
                    if (count >= 2) break;
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException interruptedexception1) {
                        interruptedexception1.printStackTrace();
                    }
                } while (true);
            }

        }


        StreamListener listener = new StreamListener();
        try {
            arr = cmdLine.flatten();
            Process process1 = Runtime.getRuntime().exec(arr);
            StreamPumper stdout = new StreamPumper(process1.getInputStream(), "OUTPUT", false, "LP: close = 1");
            ProcessPropertyReader stderr = new ProcessPropertyReader(process1.getErrorStream(), "ERROR", false);
            stdout.addListener(listener);
            stderr.addListener(listener);
            stdout.start();
            stderr.start();
            process1.waitFor();
            // waitFor alone does not ensure the readers have consumed all output, so this wait
            // comes before the map is read.
            listener.awaitDone();
            // This is the reader's own map object, returned without copying.
            map = stderr.properties;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return map;
    }

    public boolean isCancelled() { // true while the native process is running
        return running;
    }

}

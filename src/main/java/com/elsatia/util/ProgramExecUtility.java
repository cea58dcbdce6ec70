package com.elsatia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an OS script or program and reports its exit code. The output of the process is logged at FINE.
 */
public class ProgramExecUtility {

    private static final Logger LOG = Logger.getLogger(ProgramExecUtility.class.getPackage().getName());

    /**
     * An interpreter that runs script files of one kind.
     */
    public interface CustomScriptEngine {

        /**
         * Returns the file name extension of the scripts, with its dot.
         *
         * @return the extension
         */
        String getExtension();

        /**
         * Returns the command line that runs the script.
         *
         * @param script the script file
         * @return the command and its arguments
         */
        List<String> getCommand(File script);
    }

    /**
     * The script engines of the supported operating systems.
     */
    public enum ScriptEngine implements CustomScriptEngine {
        /** POSIX shell scripts. */
        SH(".sh", "/bin/sh"),
        /** Windows batch files. */
        BATCH(".bat", "cmd.exe", "/c"),
        /** PowerShell scripts; unlike batch files they can run from a UNC path. */
        POWERSHELL(".ps1", "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File");

        private final String _extension;
        private final String[] _command;

        ScriptEngine(String extension, String... command) {
            _extension = extension;
            _command = command;
        }

        @Override
        public String getExtension() {
            return _extension;
        }

        @Override
        public List<String> getCommand(File script) {
            List<String> command = new ArrayList<>(Arrays.asList(_command));
            command.add(script.getAbsolutePath());
            return command;
        }
    }

    /** The script engine of this operating system. */
    public static final CustomScriptEngine DEFAULT_SCRIPT_ENGINE =
            SystemUtil.isWindowsVariant() ? ScriptEngine.BATCH : ScriptEngine.SH;

    private List<String> _command;
    private File _directory;
    private boolean _background;

    /**
     * Creates a utility with no command set.
     */
    public ProgramExecUtility() {
    }

    /**
     * Returns the script file that the engine runs for a base name.
     *
     * @param engine the script engine
     * @param dir the directory of the script
     * @param baseName the script name without extension
     * @return the script file
     */
    public static File getScriptFile(CustomScriptEngine engine, File dir, String baseName) {
        return new File(dir, baseName + engine.getExtension());
    }

    /**
     * Returns the executable program file of this operating system for a base name, with {@code .exe} on Windows.
     *
     * @param dir the directory of the program
     * @param baseName the program name without extension
     * @return the program file
     */
    public static File getExecutableFile(File dir, String baseName) {
        return new File(dir, SystemUtil.isWindowsVariant() ? baseName + ".exe" : baseName);
    }

    /**
     * Sets the script to run; the process runs in the script's directory.
     *
     * @param engine the engine that runs the script
     * @param dir the directory of the script
     * @param scriptBaseName the script name without extension
     * @param background whether {@link #execute()} returns once the process has started, without waiting for it
     * @return this utility
     */
    public ProgramExecUtility setScriptCommand(CustomScriptEngine engine, File dir, String scriptBaseName,
                                               boolean background) {
        _command = engine.getCommand(getScriptFile(engine, dir, scriptBaseName));
        _directory = dir;
        _background = background;
        return this;
    }

    /**
     * Runs the command set before and waits for it to end, unless it runs in the background.
     *
     * @return the exit code of the process, or 0 for a process left running in the background
     * @throws IOException if the process cannot be started or its output cannot be read
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public int execute() throws IOException, InterruptedException {
        if (_command == null) {
            throw new IllegalStateException("No command set");
        }
        ProcessBuilder builder = new ProcessBuilder(_command).directory(_directory).redirectErrorStream(true);
        if (_background) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.start();
            return 0;
        }
        Process process = builder.start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine(_command.get(_command.size() - 1) + ": " + line);
                }
            }
        }
        return process.waitFor();
    }
}

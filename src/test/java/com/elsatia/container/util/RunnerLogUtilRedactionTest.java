/*
 * Writes a sample runner log to a temporary file, runs it through RunnerLogUtil.filterRunnerLogs
 * and compares the filtered copy with an expected list. The expected list drops the vmId line, the
 * thread dump with its unprefixed line, the JVM process id line and the security properties block.
 * It rewrites two lines: an "(addr ...)" part is removed, and the path before a classpath jar name
 * is masked. A prefixed line after the dump and a final plain line are kept.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunnerLogUtilRedactionTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Shared prefix up to the bracket that opens "logger method]"; each sample line appends that
     * and a message.
     */
    private static final String H = "Jan 5, 2024 3:04:05 PM UTC INFO [";

    @Test
    public void testLogIsRedactedLineByLine() throws Exception {
        File log = _tmp.newFile("runner.log");
        // Both the write and the read use the default charset, so the comparison doesn't depend on
        // the platform's encoding.
        Files.write(log.toPath(), Arrays.asList(
                H + "com.x.Boot main] vmId=1234",
                H + "com.x.Foo run] ProcessWorker started x (addr 1.2.3.4) y (z)",
                H + "com.elsatia.execution.forker.BaseProcessExecutionRunner abort] stopping (addr 10.0.0.1)",
                H + "com.x.Loader load] Found classpath URL file:/opt/app/lib/foo.jar",
                H + "com.x.Dump dump] THREAD DUMP",
                "\"main\" prio=5 tid=0x1",
                H + "com.x.Boot main] JVM Process ID 42",
                "Security Properties",
                "java.security.secret=1",
                H + "com.x.Foo run] after dump",
                "plain line kept"), Charset.defaultCharset());
        File filtered = RunnerLogUtil.filterRunnerLogs(log);
        try {
            List<String> lines = Files.readAllLines(filtered.toPath(), Charset.defaultCharset());
            assertEquals(Arrays.asList(
                    H + "com.x.Foo run] ProcessWorker started x  y (z)",
                    H + "com.elsatia.execution.forker.BaseProcessExecutionRunner abort] stopping",
                    H + "com.x.Loader load] Found classpath URL ****/foo.jar",
                    H + "com.x.Foo run] after dump",
                    "plain line kept"), lines);
        } finally {
            // The filtered copy is deleted even when the comparison fails.
            filtered.delete();
        }
    }
}

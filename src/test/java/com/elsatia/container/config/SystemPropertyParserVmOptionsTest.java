/*
 * Tests that the launcher's vmoptions file is read into the container's SystemProperties and
 * written back unchanged by replaceSystemProperties. roundTrip writes the file under a fresh base
 * directory as a comment line followed by the options, then builds a config over that directory.
 * It writes the properties it just read straight back, checks that a .bak file holds the old lines
 * exactly, and returns the non-comment lines now in the file. The last test shows a rejected temp
 * directory leaving the file as it was.
 */
package com.elsatia.container.config;

import static org.junit.Assert.*;

import com.elsatia.model.platform.SystemProperties;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemPropertyParserVmOptionsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ContainerConfig _config;
    private File _file;

    /**
     * Also stores the file and config in fields for the assertions that follow the call.
     */
    private List<String> roundTrip(String... options) throws Exception {
        File base = _tmp.newFolder();
        _file = new File(base, "bin/atom.vmoptions");
        _file.getParentFile().mkdirs();
        List<String> lines = new ArrayList<>(Arrays.asList("# launcher options"));
        lines.addAll(Arrays.asList(options));
        Files.write(_file.toPath(), lines, Charset.defaultCharset());
        _config = ContainerConfig.createTest(null, new Properties(), base);
        _config.replaceSystemProperties(_config.getSystemProperties());
        // The backup must match the previous file line for line, comment included.
        assertEquals(lines, Files.readAllLines(new File(base, "bin/atom.vmoptions.bak").toPath(), Charset.defaultCharset()));
        return optionLines();
    }

    /**
     * Comment lines are dropped so the checks compare only the options.
     */
    private List<String> optionLines() throws Exception {
        return Files.readAllLines(_file.toPath(), Charset.defaultCharset()).stream()
            .filter(line -> !line.startsWith("#")).collect(Collectors.toList());
    }

    @Test
    public void vmOptionsAreReadAsPropertiesAndWrittenBackWithBackup() throws Exception {
        List<String> options = Arrays.asList("-Xmx512m", "-Dfile.encoding=UTF-8", "-XX:+UseG1GC");
        assertEquals(options, roundTrip(options.toArray(new String[0])));
        SystemProperties.Property heap = _config.getSystemProperties().getProperties().get(0);
        // -Xmx512m becomes the named property MAX_HEAP_SIZE with value 512m.
        assertEquals("MAX_HEAP_SIZE=512m", heap.getName() + "=" + heap.getValue());
        // -XX:+UseG1GC has no named property, so its name is null.
        assertNull(_config.getSystemProperties().getProperties().get(2).getName());
    }

    @Test
    public void flagOptionsSurviveReadAndWriteBack() throws Exception {
        assertEquals(Arrays.asList("-Xrs", "-server"), roundTrip("-Xrs", "-server"));
    }

    @Test
    public void keyValueOptionKeepsItsKey() throws Exception {
        assertEquals(Arrays.asList("-javaagent:lib/agent.jar=verbose"), roundTrip("-javaagent:lib/agent.jar=verbose"));
    }

    @Test
    public void invalidTempDirIsRejectedAndFileKept() throws Exception {
        roundTrip("-Xmx256m");
        SystemProperties props = _config.getSystemProperties();
        // JAVA_TMPDIR is written as -Djava.io.tmpdir, as the expected error message shows.
        props.getProperties().add(new SystemProperties.Property().withName("JAVA_TMPDIR")
            .withValue(new File(_tmp.getRoot(), "missing").getPath()));
        assertEquals("-Djava.io.tmpdir: " + new File(_tmp.getRoot(), "missing") + " does not exist", assertThrows(
            SystemPropertyParser.ValidationException.class, () -> _config.replaceSystemProperties(props)).getMessage());
        // The rejected replace left the file as it was.
        assertEquals(Arrays.asList("-Xmx256m"), optionLines());
    }
}

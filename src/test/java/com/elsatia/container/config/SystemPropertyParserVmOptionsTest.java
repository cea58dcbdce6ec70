package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.elsatia.model.platform.SystemProperties;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemPropertyParserVmOptionsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ContainerConfig _config;
    private File _file;

    private List<String> roundTrip(String... options) throws Exception {
        File base = _tmp.newFolder();
        _file = new File(base, "bin/atom.vmoptions");
        _file.getParentFile().mkdirs();
        List<String> lines = new ArrayList<>(Arrays.asList("# launcher options"));
        lines.addAll(Arrays.asList(options));
        Files.write(_file.toPath(), lines, Charset.defaultCharset());
        _config = ContainerConfig.createTest(null, new Properties(), base);
        _config.replaceSystemProperties(_config.getSystemProperties());
        assertEquals(lines, Files.readAllLines(new File(base, "bin/atom.vmoptions.bak").toPath(), Charset.defaultCharset()));
        return optionLines();
    }

    private List<String> optionLines() throws Exception {
        List<String> options = new ArrayList<>();
        for (String line : Files.readAllLines(_file.toPath(), Charset.defaultCharset())) {
            if (!line.startsWith("#")) {
                options.add(line);
            }
        }
        return options;
    }

    @Test
    public void vmOptionsAreReadAsPropertiesAndWrittenBackWithBackup() throws Exception {
        List<String> options = Arrays.asList("-Xmx512m", "-Dfile.encoding=UTF-8", "-XX:+UseG1GC");
        assertEquals(options, roundTrip(options.toArray(new String[0])));
        List<SystemProperties.Property> read = _config.getSystemProperties().getProperties();
        assertEquals("MAX_HEAP_SIZE=512m JAVA_FILE_ENCODING=UTF-8", read.get(0).getName() + "=" + read.get(0).getValue()
            + " " + read.get(1).getName() + "=" + read.get(1).getValue());
        assertNull(read.get(2).getName());
        assertEquals("-XX:+UseG1GC", read.get(2).getValue());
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
        props.getProperties().add(new SystemProperties.Property().withName("JAVA_TMPDIR")
            .withValue(new File(_tmp.getRoot(), "missing").getPath()));
        try {
            _config.replaceSystemProperties(props);
            fail("missing tmpdir accepted");
        } catch (SystemPropertyParser.ValidationException e) {
            assertEquals("-Djava.io.tmpdir: " + new File(_tmp.getRoot(), "missing") + " does not exist", e.getMessage());
        }
        assertEquals(Arrays.asList("-Xmx256m"), optionLines());
    }
}

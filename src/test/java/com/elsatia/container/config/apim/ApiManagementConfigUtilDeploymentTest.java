package com.elsatia.container.config.apim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.message.update.ApiDeploymentConfig;
import com.elsatia.model.message.update.HTTPServerConnector;
import com.elsatia.restlet.jaxb.JAXBUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiManagementConfigUtilDeploymentTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private AccountConfig _account;

    @Before
    public void setUp() throws Exception {
        _account = ContainerConfig.createTest(null, new Properties(), _tmp.newFolder()).getAccountConfig(null);
    }

    private void apply(String mode, String... roles) throws Exception {
        StringBuilder xml = new StringBuilder("<apiDeploymentConfig><componentId>ws1</componentId><mode>")
                .append(mode).append("</mode>");
        for (String role : roles) {
            xml.append("<requiredRole>").append(role).append("</requiredRole>");
        }
        ApiManagementConfigUtil.processDeploymentConfigUpdate((ApiDeploymentConfig) JAXBUtil.unmarshal(
                ApiDeploymentConfig.class, new ByteArrayInputStream(xml.append("</apiDeploymentConfig>")
                        .toString().getBytes(StandardCharsets.UTF_8))), _account);
    }

    private File truststore() throws Exception {
        File ts = new File(ApiManagementConfigUtil.getDeploymentConfigFile(_account, "ws1").getParentFile(), "realm.ts");
        Files.write(ts.toPath(), new byte[1]);
        assertEquals(Collections.singletonList(ts), ApiManagementConfigUtil.getRealmTruststoreFiles(_account, "ws1"));
        return ts;
    }

    @Test
    public void testCreateUpdateDeleteDeploymentConfig() throws Exception {
        File file = ApiManagementConfigUtil.getDeploymentConfigFile(_account, "ws1");
        assertEquals(new File(_account.getAccountDirectory(), "apimgmt/apis/ws1/config.xml"), file);

        apply("CREATE", "r1", "r2");
        assertEquals(new HashSet<>(Arrays.asList("r1", "r2")), ApiManagementConfigUtil.getRequiredRoles(_account, "ws1"));
        assertEquals(Collections.singletonMap("ws1", file), ApiManagementConfigUtil.getAllDeploymentConfigFiles(_account));
        File ts = truststore();
        apply("UPDATE", "r3");
        assertFalse(ts.exists());
        assertEquals(Collections.singleton("r3"), ApiManagementConfigUtil.getRequiredRoles(_account, "ws1"));
        apply("CREATE");
        assertTrue(ApiManagementConfigUtil.getRequiredRoles(_account, "ws1").isEmpty());

        truststore();
        apply("DELETE");
        assertFalse(file.getParentFile().exists());
        assertTrue(ApiManagementConfigUtil.getAllDeploymentConfigFiles(_account).isEmpty());
        assertTrue(ApiManagementConfigUtil.getRequiredRoles(_account, "ws1").isEmpty());
        apply("UPDATE", "r4");
        assertEquals(Collections.singleton("r4"), ApiManagementConfigUtil.getRequiredRoles(_account, "ws1"));

        Files.write(file.toPath(), "<apiDeploymentConfig>".getBytes());
        try {
            ApiManagementConfigUtil.getRequiredRoles(_account, "ws1");
            fail();
        } catch (RuntimeException e) {
            // a broken config is an error, not "no roles"
        }
    }

    private static Object roles(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return ((ApiDeploymentConfig) JAXBUtil.unmarshal(ApiDeploymentConfig.class, in)).getRequiredRoles();
        }
    }

    @Test
    public void testCreateFileContentsFromObjectWithAndWithoutRootElement() throws Exception {
        File file = new File(_tmp.getRoot(), "a/b/conn.xml");
        ApiManagementConfigUtil.createFileContentsFromObject(file,
                new HTTPServerConnector().withPort(81).withSslEnabled(true));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("encoding=\"UTF-8\"") && text.contains("<HTTPServerConnector>\n    <port>81</port>"));

        ApiDeploymentConfig adc = new ApiDeploymentConfig();
        adc.getRequiredRoles().add("r\u00e9");
        ApiManagementConfigUtil.createFileContentsFromObject(file, adc);
        assertEquals(Collections.singletonList("r\u00e9"), roles(file));
        adc.getRequiredRoles().add("bad\u0001");
        try {
            ApiManagementConfigUtil.createFileContentsFromObject(file, adc);
            fail();
        } catch (JAXBException e) {
            // XML 1.0 forbids the character; the old file stays whole
        }
        assertEquals(Collections.singletonList("r\u00e9"), roles(file));
        assertEquals(1, file.getParentFile().list().length);
    }
}

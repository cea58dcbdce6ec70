package com.elsatia.restlet.client;

import static org.junit.Assert.assertEquals;

import com.elsatia.platform.PlatformStandIn;
import com.elsatia.util.retry.PhasedRetry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Method;
import org.restlet.data.Response;

public class ClientUtilRetryTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private PlatformStandIn _platform;

    @Before
    public void startPlatform() throws Exception {
        File folder = _tmp.newFolder("platform");
        Files.write(new File(folder, "ping").toPath(), "pong".getBytes(StandardCharsets.UTF_8));
        _platform = new PlatformStandIn(0, folder);
    }

    @After
    public void stopPlatform() {
        _platform.close();
    }

    @Test
    public void testRetriesStopAtFactoryStrategyLimitAndSkipClientErrors() throws Exception {
        _platform.answerUnavailable("/ping", 5);
        Response response = ClientUtil.handle(RequestUtil.newClient(), RequestUtil.buildStandardRequestFactory(
                Method.GET, _platform.getUrl() + "/ping", null, new PhasedRetry(2, 0), null), null);
        assertEquals(503, response.getStatus().getCode());
        assertEquals(3, _platform.getReceived().size());

        response = ClientUtil.handle(RequestUtil.newClient(), RequestUtil.buildDownloadRequestFactory(Method.GET,
                _platform.getUrl() + "/missing"), new PhasedRetry(2, 0));
        assertEquals(404, response.getStatus().getCode());
        assertEquals(4, _platform.getReceived().size());
    }
}

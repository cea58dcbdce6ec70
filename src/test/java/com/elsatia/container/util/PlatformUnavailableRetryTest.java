/*
 * Checks that PlatformUnavailableRetry, wrapping a PhasedRetry(2, 0), repeats a download only
 * while a local PlatformStandIn answers 503 for a one-byte "/ping" file. The first download meets
 * one 503 and succeeds on the retry. The second meets more 503s than the strategy allows and ends
 * with 503. Direct shouldRetry calls then show that other statuses and a later attempt are
 * refused.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elsatia.container.config.RequestUtil;
import com.elsatia.platform.PlatformStandIn;
import com.elsatia.restlet.client.ClientUtil;
import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class PlatformUnavailableRetryTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testRetriesUnavailableOnly() throws Exception {
        File folder = _tmp.newFolder("platform");
        Files.write(new File(folder, "ping").toPath(), new byte[] {1});
        RetryStrategy retry = new PlatformUnavailableRetry(new PhasedRetry(2, 0));
        try (PlatformStandIn platform = new PlatformStandIn(0, folder)) {
            platform.answerUnavailable("/ping", 1);
            assertEquals(200, ClientUtil.handle(RequestUtil.newClient(), RequestUtil.formatRetryableDownloadRequest(
                    Method.GET, platform.getUrl() + "/ping"), retry).getStatus().getCode());
            assertEquals(2, platform.getReceived().size());
            // the retries stop at the strategy's limit
            platform.answerUnavailable("/ping", 5);
            assertEquals(503, ClientUtil.handle(RequestUtil.newClient(), RequestUtil.formatRetryableDownloadRequest(
                    Method.GET, platform.getUrl() + "/ping"), retry).getStatus().getCode());
            // 5 in total means the second download sent 3 requests, all answered 503, leaving two
            // queued 503s unused.
            assertEquals(5, platform.getReceived().size());
        }
        // Refused even on the first attempt, so only a 503 status leads to a retry.
        assertFalse(retry.shouldRetry(1, new Status(500, "Internal Server Error")));
        assertFalse(retry.shouldRetry(1, Status.CONNECTOR_ERROR_CONNECTION));
        // Attempt 3 with 503 is refused, which matches the second download stopping after its
        // third request.
        assertFalse(retry.shouldRetry(3, Status.SERVER_ERROR_SERVICE_UNAVAILABLE));
    }
}

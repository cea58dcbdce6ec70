/*
 * Runs TokenManager against a PlatformStandIn that serves a token file at the container's
 * generatetoken path, with the path built from a signed test config. One test checks that the
 * future yields the file's body, from a request to that path carrying an "ATOM " Authorization
 * header. The other makes every request answer 503, cancels the pending future, and checks three
 * things: a waiting get ends promptly with CancellationException, a second cancel returns false,
 * and a later get sends no request. Each test gets a new platform and config, and the platform is
 * closed after it.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.SignedTestConfig;
import com.elsatia.platform.PlatformStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenManagerJwtTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private PlatformStandIn _platform;
    private ContainerConfig _config;
    private String _tokenPath;

    @Before
    public void startPlatform() throws Exception {
        File folder = _tmp.newFolder("platform");
        _platform = new PlatformStandIn(0, folder);
        _config = SignedTestConfig.create(_tmp.newFolder("atom"), _platform.getUrl());
        // The same path serves as the file location under the platform folder and as the expected
        // request path.
        _tokenPath = "/container/" + _config.getContainerIdentifier() + "/account/"
                + _config.getContainerAccountId() + "/jwt/generatetoken";
        File token = new File(folder, _tokenPath);
        token.getParentFile().mkdirs();
        Files.write(token.toPath(), "head.body.sig".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopPlatform() {
        _platform.close();
    }

    @Test
    public void testGetTokenReturnsBodyOfGenerateToken() throws Exception {
        assertEquals("head.body.sig", new TokenManager(_config).getToken().get());
        // The first recorded request is the token request itself.
        assertEquals(_tokenPath, _platform.getReceived().get(0).getPath());
        assertTrue(_platform.getReceived().get(0).getHeader("Authorization").startsWith("ATOM "));
    }

    @Test
    public void testCancelEndsPendingGet() throws Exception {
        // Integer.MAX_VALUE 503 answers keep every retry failing, so the future stays pending
        // until it is cancelled.
        _platform.answerUnavailable(_tokenPath, Integer.MAX_VALUE);
        Future<String> token = new TokenManager(_config).getToken();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The get runs on another thread so this thread can cancel it. A CancellationException
            // is returned rather than thrown, so it can be told apart from other failures, which
            // outcome.get would wrap in an ExecutionException.
            Future<Object> outcome = executor.submit(() -> {
                try {
                    return token.get();
                } catch (CancellationException e) {
                    return e;
                }
            });
            // Waits for the first request, so the cancel hits a get that is already retrying.
            while (_platform.getReceived().isEmpty()) {
                Thread.sleep(10);
            }
            assertTrue(token.cancel(true));
            // well before the first retry, a second after the first request
            assertTrue(outcome.get(500, TimeUnit.MILLISECONDS) instanceof CancellationException);
            assertTrue(token.isCancelled());
            // By the Future contract, cancelling an already cancelled future returns false.
            assertFalse(token.cancel(true));
            // a get after the cancel sends no request
            int sent = _platform.getReceived().size();
            assertThrows(CancellationException.class, token::get);
            assertEquals(sent, _platform.getReceived().size());
        } finally {
            // shutdownNow interrupts the helper thread if it is still blocked in get.
            executor.shutdownNow();
        }
    }
}

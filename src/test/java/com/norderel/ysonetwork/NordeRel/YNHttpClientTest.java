/*
 * Runs YNHttpClient.downloadAndSaveToFile against a local MockWebServer under Robolectric. Each
 * test queues canned responses, downloads into a temporary folder, then checks the saved bytes and
 * the requests the server recorded. Before every test the server is started and the client
 * initialized, and after every test the server is shut down, so queued responses do not carry over
 * between tests.
 */
package com.norderel.ysonetwork.NordeRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YNHttpClientTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
        YNHttpClient.Initialize();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Every download targets the path /f on the mock server and writes to the same file name, so a
     * test that checks for the file must build it the same way.
     */
    private File download(JSONObject setting) throws Exception {
        File file = new File(temp.getRoot(), "file");
        YNHttpClient.downloadAndSaveToFile(setting, server.url("/f").toString(), file.getPath());
        return file;
    }

    @Test
    public void savesPlainBodyAndAsksForGzip() throws Exception {
        server.enqueue(new MockResponse().setBody("plain body"));
        assertEquals("plain body", new String(Files.readAllBytes(download(null).toPath()), "UTF-8"));
        // The plain response has no Content-Encoding header, yet the request still advertised
        // gzip.
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void savesGzipBodyUnpacked() throws Exception {
        byte[] data = "packed body".getBytes("UTF-8");
        Buffer gzipped = new Buffer();
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.write(data);
        }
        // The Content-Encoding header marks the body as compressed, so the saved file must equal
        // the original bytes rather than the gzip stream.
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));
        assertArrayEquals(data, Files.readAllBytes(download(null).toPath()));
    }

    @Test
    public void failedResponseThrowsAndSavesNothing() {
        server.enqueue(new MockResponse().setResponseCode(404));
        File file = new File(temp.getRoot(), "file");
        IOException e = assertThrows(IOException.class, () -> download(null));
        assertEquals("HTTP request failed", e.getMessage());
        // A failed status must leave no partial file behind.
        assertFalse(file.exists());
    }

    @Test
    public void settingSetsReadTimeoutAndPooledClientKeepsConnection() throws Exception {
        // The timeout first, while no pooled client exists yet
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(2, TimeUnit.SECONDS));
        // With tre set to 200, the read gives up before the two-second body delay ends, so the
        // download throws.
        assertThrows(IOException.class, () -> download(new JSONObject("{\"tre\":200}")));
        // Draining the timed-out request keeps the later takeRequest calls aligned with the two
        // pooled downloads.
        server.takeRequest();

        JSONObject pooled = new JSONObject("{\"pco\":2}");
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        download(pooled);
        download(pooled);
        // Sequence numbers count requests on one connection, so 0 followed by 1 shows that the
        // second download reused the first download's connection.
        assertEquals(0, server.takeRequest().getSequenceNumber());
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }
}

package com.example.webdownloadlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebDownloadUtilTest {

    private static Server server;
    private static String base;
    private static byte[] small;
    private static byte[] big;

    @BeforeClass
    public static void serve() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        // The sizes are not multiples of the thread counts used, so the last part gets a
        // remainder; fixed seeds keep the content the same on every run.
        small = new byte[300 * 1024 + 3];
        big = new byte[16 * 1024 * 1024 + 5];
        new Random(7).nextBytes(small);
        new Random(8).nextBytes(big);
        Files.write(new File(served, "small.bin").toPath(), small);
        Files.write(new File(served, "big.bin").toPath(), big);
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(server).newResource(served.toPath()));
        server.setHandler(handler);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void shutDown() throws Exception {
        server.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static File dir() {
        return context().getFilesDir();
    }

    private static WebDownloadUtil download(String served, String name) throws Exception {
        WebDownloadUtil util = new WebDownloadUtil();
        util.setThreadCount(4);
        util.init(base + served, dir().getPath(), name, context());
        return util;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Pauses once this run has made progress, lets the parts stand still, then stops them. */
    private static float stopPartway(WebDownloadUtil util, float from) throws InterruptedException {
        // Busy-waits for progress beyond the last stop; big.bin must be large enough that the
        // download cannot finish first.
        while (util.getPercent() <= from) {
            assertFalse(util.getFinish());
        }
        util.pause();
        // Lets reads already in flight settle, so the percent taken next matches what stop()
        // saves.
        Thread.sleep(300);
        float percent = util.getPercent();
        util.stop();
        // Waits until no thread is still in DownThread, so the next download of the same file
        // cannot overlap an old writer.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(DownThread.class.getName()))));
        assertFalse(util.getFinish());
        return percent;
    }

    /**
     * SharedPreferences keeps each store as an XML file under shared_prefs beside the files
     * directory.
     */
    private static File prefsFile(String name) {
        return new File(context().getFilesDir().getParent() + "/shared_prefs/",
                WebDownloadUtil.SAVE_DOWNLOAD_DATA + "_" + name + ".xml");
    }

    @Test
    public void downloadsInPartsAndForgetsProgressOnClose() throws Exception {
        WebDownloadUtil util = download("small.bin", "small.bin");
        assertEquals(small.length, util.getFileLength());
        // A thread count set after init() still takes effect when the download starts.
        util.setThreadCount(6);
        util.startDownload();
        waitFor(util::getFinish);
        assertEquals(1.0f, util.getPercent(), 0f);
        assertArrayEquals(small, Files.readAllBytes(new File(dir(), "small.bin").toPath()));
        util.close();
        assertTrue(context().getSharedPreferences(WebDownloadUtil.SAVE_DOWNLOAD_DATA + "_small.bin",
                Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void missingUrlLeavesNoLengthAndNoFile() throws Exception {
        WebDownloadUtil util = download("missing.bin", "missing.bin");
        assertEquals(0, util.getFileLength());
        assertFalse(new File(dir(), "missing.bin").exists());
    }

    @Test
    public void pausedDownloadWritesNothingUntilStart() throws Exception {
        WebDownloadUtil util = download("big.bin", "paused.bin");
        util.pause();
        util.startDownload();
        Thread.sleep(500);
        assertEquals(0f, util.getPercent(), 0f);
        // The target file already has its full length, all zeros, before any data is written.
        assertArrayEquals(new byte[big.length], Files.readAllBytes(new File(dir(), "paused.bin").toPath()));
        util.start();
        waitFor(util::getFinish);
        assertArrayEquals(big, Files.readAllBytes(new File(dir(), "paused.bin").toPath()));
    }

    @Test
    public void stoppedDownloadGoesOnFromSavedProgressTwice() throws Exception {
        WebDownloadUtil first = download("big.bin", "resumed.bin");
        first.startDownload();
        float stopped = stopPartway(first, 0f);
        first.close();

        WebDownloadUtil second = download("big.bin", "resumed.bin");
        second.startDownload();
        // Saved progress is restored as soon as startDownload() returns.
        assertTrue(second.getPercent() >= stopped);
        stopped = stopPartway(second, stopped);
        second.close();

        WebDownloadUtil third = download("big.bin", "resumed.bin");
        third.startDownload();
        assertTrue(third.getPercent() >= stopped);
        waitFor(third::getFinish);
        assertEquals(1.0f, third.getPercent(), 0f);
        assertArrayEquals(big, Files.readAllBytes(new File(dir(), "resumed.bin").toPath()));
    }

    @Test
    public void partFinishedBeforeTheSaveIsNotAskedForAgain() throws Exception {
        // With 4 threads part 0 is the first quarter: 307203 / 4 = 76800 bytes.
        int part = small.length / 4;
        byte[] half = new byte[small.length];
        System.arraycopy(small, 0, half, 0, part);
        Files.write(new File(dir(), "finished.bin").toPath(), half);
        // Part 0 is saved as fully read, so it must be reported finished rather than requested
        // again.
        context().getSharedPreferences(WebDownloadUtil.SAVE_DOWNLOAD_DATA + "_finished.bin", Context.MODE_PRIVATE)
                .edit().putInt(WebDownloadUtil.ID_ + 0, part).putInt(WebDownloadUtil.OLD_DATA, part).commit();
        WebDownloadUtil util = download("small.bin", "finished.bin");
        util.startDownload();
        waitFor(util::getFinish);
        assertEquals(1.0f, util.getPercent(), 0f);
        assertArrayEquals(small, Files.readAllBytes(new File(dir(), "finished.bin").toPath()));
    }

    @Test
    public void endDeletesFileAndSavedProgress() throws Exception {
        WebDownloadUtil util = download("big.bin", "ended.bin");
        util.startDownload();
        stopPartway(util, 0f);
        util.close();
        // The prefs file can appear after close() returns, so wait for it; otherwise end() would
        // be checked against a file that was never written.
        waitFor(() -> prefsFile("ended.bin").exists());
        util.end();
        assertFalse(new File(dir(), "ended.bin").exists());
        assertFalse(prefsFile("ended.bin").exists());
    }
}

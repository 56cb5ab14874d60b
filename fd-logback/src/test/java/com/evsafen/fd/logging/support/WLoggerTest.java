/*
 * Writes synthetic events with chosen timestamps through loggers built by WLoggerBuilder and
 * checks the files left behind: rolling on a new hour or on size, gzip archives, how many archives
 * are kept, and that an async logger has written every event in order once closed. Any call to the
 * exception handler fails the test, so errors the logger would otherwise only report surface here.
 */
package com.evsafen.fd.logging.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evsafen.fd.logging.WLogger;
import com.evsafen.fd.logging.WLoggerBuilder;
import com.evsafen.fd.logging.WLoggerEvent;
import com.evsafen.fd.logging.exception.ExceptionHandler;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class WLoggerTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    /**
     * The timestamp alone decides which rolling period an event falls into, so tests can move
     * events hours ahead without waiting.
     */
    private static WLoggerEvent event(String text, long time) {
        return new WLoggerEvent() {
            @Override
            public long getTimeMillis() {
                return time;
            }

            @Override
            public byte[] toByteArray() {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    private static final ExceptionHandler FAIL = new ExceptionHandler() {
        public void handle(String msg) {
            throw new AssertionError(msg);
        }

        public void handleException(String msg, Throwable e) {
            throw new AssertionError(msg, e);
        }

        public void handleEvent(String msg, WLoggerEvent event) {
            throw new AssertionError(msg);
        }

        public void handleEventException(String msg, Throwable e, WLoggerEvent event) {
            throw new AssertionError(msg, e);
        }
    };

    private static File folder(String name) {
        File folder = new File(System.getProperty("evsafen.home"), name);
        folder.mkdirs();
        // Emptying the folder keeps archives from earlier runs out of the counts.
        Arrays.stream(folder.listFiles()).forEach(File::delete);
        return folder;
    }

    private static String hour(long time) {
        // Uses the default time zone and the same pattern as the hourly rolling placeholder, so
        // the expected archive names match.
        return new java.text.SimpleDateFormat("yyyy-MM-dd-HH").format(new java.util.Date(time));
    }

    private static String gunzip(File file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rollsByPeriodAndSizeGzipsAndKeepsBackupSizeArchives() throws Exception {
        File folder = folder("wlogger-roll");
        // The limit is 10 bytes and each line is 11. first-0123 rolls when second-012 arrives;
        // second-012 goes to an archive of this hour when next-hour changes the period; next-hour
        // rolls when two-hours arrives. Backup size 2 keeps the newest two, so the first archive
        // is deleted.
        WLogger logger = WLoggerBuilder.of(new File(folder, "roll.log").getPath(), FAIL).setFileBufferSize(16)
                .rolling(folder.getPath() + "/roll.%d{yyyy-MM-dd-HH}.%index.log.gz").setBackupSize(2)
                .setMaxFileSize(10).build();
        long now = System.currentTimeMillis();
        logger.write(event("first-0123\n", now));
        logger.write(event("second-012\n", now));
        logger.write(event("next-hour\n", now + HOUR));
        logger.write(event("two-hours\n", now + 2 * HOUR));
        logger.close();

        String[] archives = folder.list((dir, name) -> name.endsWith(".log.gz"));
        Arrays.sort(archives);
        assertEquals(2, archives.length);
        // The archive of this hour carries index 2 because the deleted one took index 1.
        assertEquals("roll." + hour(now) + ".2.log.gz", archives[0]);
        assertEquals("second-012\n", gunzip(new File(folder, archives[0])));
        assertEquals("next-hour\n", gunzip(new File(folder, archives[1])));
        assertEquals("two-hours\n", new String(Files.readAllBytes(new File(folder, "roll.log").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anEarlierRunsFileRollsUnderItsOwnPeriodAndOldArchivesGoPastIndex99() throws Exception {
        File folder = folder("wlogger-keep");
        File file = new File(folder, "keep.log");
        Files.write(file.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // A file left by an earlier run and last modified two hours ago is archived under that
        // hour on the first write, not under the current one.
        file.setLastModified(now - 2 * HOUR);
        WLogger logger = WLoggerBuilder.of(file.getPath(), FAIL).rolling(folder.getPath() + "/keep.%d{yyyy-MM-dd-HH}.%index.log")
                .setBackupSize(3).setMaxFileSize(1).build();
        logger.write(event("now\n", now));
        assertEquals("earlier\n", new String(Files.readAllBytes(new File(folder, "keep." + hour(now - 2 * HOUR) + ".1.log").toPath()), StandardCharsets.UTF_8));
        // With a 1-byte limit each of the 120 writes rolls, so indexes run past 99 while backup
        // size 3 leaves three archives.
        for (int i = 0; i < 120; i++) {
            logger.write(event(i + "\n", now));
        }
        logger.close();
        assertEquals(3, folder.list((dir, name) -> name.startsWith("keep.") && !name.equals("keep.log")).length);
    }

    @Test
    public void asyncLoggerWritesEverythingByClose() throws Exception {
        File file = new File(folder("wlogger-async"), "async.log");
        AsyncLogger.DefaultAddAction addAction = new AsyncLogger.DefaultAddAction();
        addAction.setSyncSize(1000);
        // A buffer of 8 against 500 events; the byte-exact comparison after close shows that
        // nothing was lost or reordered.
        WLogger logger = WLoggerBuilder.of(file.getPath(), FAIL).setUseDirectMemory(true).setFileBufferSize(1024 * 1024)
                .async().setBufferSize(8).setAddAction(addAction).build();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            logger.write(event(i + "\n", System.currentTimeMillis()));
            expected.append(i).append('\n');
        }
        logger.close();
        assertArrayEquals(expected.toString().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    }
}

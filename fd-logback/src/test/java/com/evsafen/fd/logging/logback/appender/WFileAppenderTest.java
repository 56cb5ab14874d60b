/*
 * Configures WFileAppender, mostly with async off, and checks where it writes, how it names and
 * rolls files and when it flushes. Reflection reads the RollingFileAppender it wraps to get its
 * file and rolling pattern. Two tests start an appender under a class loader that sees only one
 * folder or jar, so the app name comes from the descriptor found there.
 */
package com.evsafen.fd.logging.logback.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class WFileAppenderTest {
    /**
     * Log files land under the logs folder of the evsafen.home system property, which must be set
     * for these tests.
     */
    private static final String LOGS = new File(System.getProperty("evsafen.home"), "logs").getAbsolutePath();

    private static RollingFileAppender<?> fileAppender(LoggerContext context) throws Exception {
        Object appender = context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("A");
        // Relies on the private field name appender; renaming that field in WFileAppender breaks
        // these tests.
        Field inner = WFileAppender.class.getDeclaredField("appender");
        inner.setAccessible(true);
        return (RollingFileAppender<?>) inner.get(appender);
    }

    private static LoggerContext configure(String settings) throws Exception {
        return LogbackConfig.configure("<appender name=\"A\" class=\"" + WFileAppender.class.getName()
                + "\"><async>false</async>" + settings + "</appender>");
    }

    private static String[] fileAndPattern(String settings) throws Exception {
        RollingFileAppender<?> appender = fileAppender(configure(settings));
        appender.stop();
        return new String[] {appender.getFile(),
                ((TimeBasedRollingPolicy<?>) appender.getRollingPolicy()).getFileNamePattern()};
    }

    @Test
    public void writesUnderTheAppNameAndRollsBySizeToGzipArchives() throws Exception {
        // Each line is about 29 bytes, so 400 of them come to roughly 11 KB against a 1 KB limit
        // and must roll at least once; stopping the context flushes the last lines into the
        // current file.
        LoggerContext context = configure("<fileName>sized</fileName><maxFileSize>1KB</maxFileSize>"
                + "<layout>%m%n</layout>");
        Logger logger = context.getLogger("file.test");
        for (int i = 0; i < 400; i++) {
            logger.info("line {} of the rolling test", i);
        }
        context.stop();
        File folder = new File(LOGS);
        String[] archives = folder.list((dir, name) -> name.startsWith("logdemo_sized.") && name.endsWith(".log.gz"));
        assertTrue(archives.length > 0);
        String current = new String(Files.readAllBytes(new File(folder, "logdemo_sized.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(current, current.endsWith("line 399 of the rolling test\n"));
    }

    @Test
    public void fileNameAndPatternRules() throws Exception {
        // A bare name gets the app name prefix and .log, and the archive pattern rolls daily with
        // an index into gzip files.
        String[] bare = fileAndPattern("<fileName>app</fileName>");
        assertEquals(LOGS + "/logdemo_app.log", bare[0]);
        assertEquals(LOGS + "/logdemo_app.%d{yyyy-MM-dd}.%i.log.gz", bare[1]);

        // A name with a folder gets no prefix and no extra .log and stays relative to the logs
        // folder; maxFileSize -1 drops the index from the hourly pattern.
        String[] hourly = fileAndPattern("<fileName>sub/x.log</fileName><filePatternWithHours>true</filePatternWithHours>"
                + "<maxFileSize>-1</maxFileSize>");
        assertEquals(LOGS + "/sub/x.log", hourly[0]);
        assertEquals(LOGS + "/sub/x.%d{yyyy-MM-dd-HH}.log.gz", hourly[1]);

        // An absolute name is kept with .log added, while the relative filePattern resolves
        // against the logs folder, not the file's own folder, with .log.gz appended.
        String[] patterned = fileAndPattern("<fileName>" + LOGS + "/abs/y</fileName><filePattern>y.%d.%i</filePattern>");
        assertEquals(LOGS + "/abs/y.log", patterned[0]);
        assertEquals(LOGS + "/y.%d.%i.log.gz", patterned[1]);

        // An absolute pattern is kept as given and still gets .%i.log.gz appended.
        String[] absolutePattern = fileAndPattern("<fileName>z</fileName><filePattern>" + LOGS + "/old/z.%d.log.gz</filePattern>");
        assertEquals(LOGS + "/old/z.%d.log.gz.%i.log.gz", absolutePattern[1]);
    }

    @Test
    public void stoppingLogbackWritesWhatTheQueueAndTheBufferHold() throws Exception {
        File file = new File(LOGS, "logdemo_stopped.log");
        file.delete();
        LoggerContext context = LogbackConfig.configure("<appender name=\"A\" class=\"" + WFileAppender.class.getName()
                + "\"><fileName>stopped</fileName><immediateFlush>false</immediateFlush><layout>%m%n</layout></appender>");
        context.getLogger("file.test").info("kept until stop");
        // Async with immediateFlush off, the event still sits in the queue or buffer here;
        // stopping the context must write both out.
        assertEquals(0, file.length());
        context.stop();
        assertEquals("kept until stop\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static WFileAppender startFrom(URL classpath, String fileName) {
        WFileAppender appender = new WFileAppender();
        appender.setContext(new LoggerContext());
        appender.setFileName(fileName);
        appender.setAsync(false);
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The parent loader is null, so the descriptor lookup sees only the given folder or jar
        // and not the test classpath; the old loader is restored in finally.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {classpath}, null));
        try {
            appender.start();
            return appender;
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void anAppNameLineWithoutValueIsRefused() throws Exception {
        File folder = new File(System.getProperty("evsafen.home"), "bad-app");
        folder.mkdirs();
        // Four comment lines and an empty app.name; starting must fail with the expected message
        // text.
        Files.write(new File(folder, "evsafen-app.properties").toPath(), "#\n#\n#\n#\napp.name=\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> startFrom(folder.toURI().toURL(), "bad"))
                .getMessage().contains("格式不正确"));
    }

    @Test
    public void theAppNameIsReadFromADescriptorInsideAJar() throws Exception {
        File jar = new File(System.getProperty("evsafen.home"), "jar-app.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("evsafen-app.properties"));
            out.write("#\n#\n#\n#\napp.name=jarapp\n".getBytes(StandardCharsets.UTF_8));
        }
        startFrom(jar.toURI().toURL(), "jarred").stop();
        assertTrue(new File(LOGS, "jarapp_jarred.log").exists());
    }
}

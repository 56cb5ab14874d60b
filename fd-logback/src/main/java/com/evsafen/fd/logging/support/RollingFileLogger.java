/*
 * Appends event bytes to one file through a fixed buffer, and optionally rolls it by time period
 * and size. write, flush and close are synchronized, so the buffer, the channel and the rolling
 * state are only changed by one thread at a time. Each write first checks whether the event's time
 * or the file's size calls for a roll. A roll flushes and closes the file, moves or gzips it to
 * the next free rolled name, reopens a fresh file and prunes old rolled files. Failures go to the
 * exception handler rather than the caller, except at construction.
 */
package com.evsafen.fd.logging.support;

import ch.qos.logback.core.ContextBase;
import ch.qos.logback.core.rolling.helper.CompressionMode;
import ch.qos.logback.core.rolling.helper.Compressor;
import ch.qos.logback.core.rolling.helper.DateTokenConverter;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.rolling.helper.RollingCalendar;

import com.evsafen.fd.logging.WLogger;
import com.evsafen.fd.logging.WLoggerEvent;
import com.evsafen.fd.logging.exception.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Writes events through a file buffer (direct memory when asked). With a pattern it rolls the file
 * when the %d period ends, and at the maximum size when the pattern has an index; logback-core
 * names the rolled files, computes the periods and gzips a .gz file. At most backupSize rolled
 * files are kept.
 */
public class RollingFileLogger implements WLogger {
    private final File file;
    private final ExceptionHandler handler;
    private final ByteBuffer buffer;
    private final FileNamePattern pattern;
    private final RollingCalendar calendar;
    private final Compressor compressor;
    private final int backupSize;
    private final long maxFileSize;
    /**
     * Replaced on each roll; open sets it to a fresh append channel.
     */
    private FileChannel channel;
    /**
     * Bytes in the file plus bytes still in the buffer, so size rolling counts data not yet
     * flushed.
     */
    private long size;
    /**
     * Time whose period names the rolled file; it is the start of the current period, not the time
     * of the roll.
     */
    private long periodStart;
    private long nextPeriod;
    /**
     * Last index used in the current period; starting a new period resets it to zero.
     */
    private int index;

    public RollingFileLogger(String fileName, ExceptionHandler handler, boolean useDirectMemory, int fileBufferSize,
                             String filePattern, int backupSize, long maxFileSize) {
        this.file = new File(fileName);
        this.handler = handler;
        // A direct buffer is used only when asked for; both kinds hold fileBufferSize bytes.
        this.buffer = useDirectMemory ? ByteBuffer.allocateDirect(fileBufferSize) : ByteBuffer.allocate(fileBufferSize);
        this.backupSize = backupSize;
        this.maxFileSize = maxFileSize;
        if (filePattern == null) {
            pattern = null;
            calendar = null;
            compressor = null;
        } else {
            ContextBase context = new ContextBase();
            // logback's integer token is %i, so %index is renamed before parsing.
            pattern = new FileNamePattern(filePattern.replace("%index", "%i"), context);
            DateTokenConverter<Object> date = pattern.getPrimaryDateTokenConverter();
            // A pattern without %d has no period to roll on and is refused here.
            if (date == null) {
                throw new IllegalArgumentException("The rolling pattern needs a %d token: " + filePattern);
            }
            calendar = new RollingCalendar(date.getDatePattern());
            // Only a pattern ending in .gz gets a compressor, and it shares the pattern's context.
            compressor = filePattern.endsWith(".gz") ? new Compressor(CompressionMode.GZ) : null;
            if (compressor != null) {
                compressor.setContext(context);
            }
            // An existing file starts its period at its last modification, so a file left by an
            // earlier run rolls into the name of its own period on the first later event.
            startPeriod(file.exists() ? file.lastModified() : System.currentTimeMillis());
        }
        try {
            open();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open " + file, e);
        }
    }

    @Override
    public synchronized void write(WLoggerEvent event) {
        try {
            if (pattern != null) {
                rollIfDue(event.getTimeMillis());
            }
            byte[] bytes = event.toByteArray();
            // An event that does not fit in what is left of the buffer first flushes it. For
            // example, with 8192 bytes of capacity, 8000 used and a 500-byte event, the buffer is
            // flushed and then the event is put.
            if (bytes.length > buffer.remaining()) {
                flushBuffer();
            }
            // An event larger than the whole buffer is written straight to the channel after the
            // flush, which keeps bytes in event order.
            if (bytes.length > buffer.capacity()) {
                ByteBuffer wrapped = ByteBuffer.wrap(bytes);
                while (wrapped.hasRemaining()) {
                    channel.write(wrapped);
                }
            } else {
                buffer.put(bytes);
            }
            size += bytes.length;
        } catch (Exception e) {
            // A failed write goes only to the handler; the event is not retried.
            handler.handleEventException("Cannot write to " + file, e, event);
        }
    }

    public synchronized void flush() {
        try {
            flushBuffer();
        } catch (IOException e) {
            handler.handleException("Cannot flush " + file, e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            flushBuffer();
            channel.close();
        } catch (IOException e) {
            handler.handleException("Cannot close " + file, e);
        }
    }

    private void open() throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        // Appending to an existing file starts size from its current length.
        size = channel.size();
    }

    private void flushBuffer() throws IOException {
        // flip readies the buffered bytes for writing and clear empties the buffer afterwards; the
        // loop covers channel writes that take only part.
        buffer.flip();
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        buffer.clear();
    }

    private void startPeriod(long time) {
        periodStart = time;
        // The next period is the first boundary of the %d date pattern after the given time.
        nextPeriod = calendar.getNextTriggeringDate(new Date(time)).getTime();
        index = 0;
    }

    private void rollIfDue(long time) throws IOException {
        // The event's time, not the clock, decides the period. A file with nothing written is not
        // rolled, but the period still moves on to this event's time.
        if (time >= nextPeriod) {
            if (size > 0) {
                roll();
            }
            startPeriod(time);
        } else if (maxFileSize > 0 && size >= maxFileSize && pattern.hasIntegerTokenCOnverter()) {
            roll();
        }
    }

    private void roll() throws IOException {
        flushBuffer();
        channel.close();
        Date date = new Date(periodStart);
        // With an index the first candidate takes the next index, and the loop below skips any
        // name already on disk, so rolled files of the same period are not overwritten after the
        // index restarts.
        String target = pattern.hasIntegerTokenCOnverter() ? pattern.convertMultipleArguments(date, ++index)
                : pattern.convert(date);
        while (pattern.hasIntegerTokenCOnverter() && new File(target).exists()) {
            target = pattern.convertMultipleArguments(date, ++index);
        }
        new File(target).getAbsoluteFile().getParentFile().mkdirs();
        if (compressor != null) {
            // For gzip the file is first renamed to the target with .rolling added, then
            // compressed into the target name.
            File raw = new File(target + ".rolling");
            if (!file.renameTo(raw)) {
                throw new IOException("Cannot rename " + file + " to " + raw);
            }
            compressor.compress(raw.getPath(), target, null);
        } else if (!file.renameTo(new File(target))) {
            throw new IOException("Cannot rename " + file + " to " + target);
        }
        // The new file is opened before old backups are pruned, so writing can go on even when
        // pruning fails.
        open();
        removeOldBackups(new File(target).getAbsoluteFile().getParentFile());
    }

    private void removeOldBackups(File folder) {
        // Only the file name part of the pattern is matched, within the folder of the file just
        // rolled.
        String namePattern = new File(pattern.getPattern()).getName();
        // logback's regex takes the index for one or two digits only.
        Pattern regex = Pattern.compile(new FileNamePattern(namePattern, pattern.getContext()).toRegex().replace("\\d{1,2}", "\\d+"));
        File[] backups = folder.listFiles((dir, name) -> regex.matcher(name).matches());
        // Nothing is removed while the rolled files are within backupSize; the builder's default
        // of Integer.MAX_VALUE keeps every one.
        if (backups == null || backups.length <= backupSize) {
            return;
        }
        // Oldest modification first, with the name breaking ties, so the oldest files are the ones
        // deleted. For example, backupSize 5 with 7 matching files deletes the 2 oldest.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (int i = 0; i < backups.length - backupSize; i++) {
            if (!backups[i].delete()) {
                // A file that cannot be deleted is reported and left in place, and the rest are
                // still tried.
                handler.handle("Cannot remove old log file " + backups[i]);
            }
        }
    }
}

/*
 * Chooses the port the trigger service listens on and keeps it across restarts in
 * wschedule.properties under the service manager's common store. The file is created and seeded
 * with the default port if it is absent. The stored port is then read and, when suitable, used.
 * The final choice is written back, and a read-write lock guards reading and rewriting the file.
 */
package com.evsafen.fd.schedule.export.support;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.common.util.NetUtils;
import com.evsafen.fd.schedule.WScheduleConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

class WSchedulePortSupport {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ServiceManager serviceManager =
            ServiceLoader.load(ServiceManager.class).getDefault();

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * 校验端口是否可用
     */
    private boolean checkPortAvailable(Integer port) {
        Preconditions.checkNotNull(port);
        // A port counts as free only when getAvailablePort returns the same number it was given.
        return NetUtils.getAvailablePort(port) == port;
    }

    /**
     * 端口为空、-1或者为默认端口20070时，使用上一次记录的端口；
     * 如果该端口已被占用则重新选择一个可用端口，并记录本次使用的端口
     */
    Integer selectPortAndPersistent(Integer port) {
        try {
            tryInitPortFile();
            int lastWSchedulePort = getLastWSchedulePort();
            // Example: a request of -1 with 21000 stored becomes 21000, while a request of 21001
            // is kept; either is swapped for a free port if it is taken.
            if (port == null || port == -1 || port == WScheduleConstant.WSCHEDULE_DEFAULT_PORT) {
                port = lastWSchedulePort;
            }
            int exportPort = port;
            if (!checkPortAvailable(port)) {
                exportPort = NetUtils.getAvailablePort();
            }
            // The port is written even when unchanged, so the file matches the port actually used,
            // and the next start reads that port.
            persistentWSchedulePort(exportPort);
            logger.info("本次启动wschedule的端口为:{}", exportPort);
            return exportPort;
        } catch (Exception e) {
            // Any failure, including a missing or non-numeric stored port, surfaces as a
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
    }

    private int getLastWSchedulePort() throws IOException {
        ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
        try {
            readLock.lock();
            File conf = getWScheduleConf();
            Properties properties = PropertiesLoaderUtils.loadProperties(new FileSystemResource(conf));
            // Ints.tryParse gives null for a non-numeric value, and the next check turns that into
            // a NullPointerException.
            Integer portFromConf = Ints.tryParse(properties.getProperty("port"));
            Preconditions.checkNotNull(portFromConf);
            return portFromConf;
        } finally {
            readLock.unlock();
        }
    }

    private void tryInitPortFile() {
        try {
            File conf = getWScheduleConf();
            // createNewFile returns true only when this call created the file, so the default is
            // seeded once and an existing file keeps its port.
            boolean newFile = conf.createNewFile();
            if (newFile) {
                logger.info("创建wschedule配置文件:{}", conf.getAbsolutePath());
                persistentWSchedulePort(WScheduleConstant.WSCHEDULE_DEFAULT_PORT);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void persistentWSchedulePort(int port) throws IOException {
        ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        try {
            writeLock.lock();
            File conf = getWScheduleConf();
            // Existing properties are loaded first so that other keys survive the rewrite; only
            // port changes.
            Properties properties = PropertiesLoaderUtils.loadProperties(new FileSystemResource(conf));
            properties.setProperty("port", String.valueOf(port));
            try (FileOutputStream out = new FileOutputStream(conf)) {
                properties.store(out, "wschedule-conf");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            writeLock.unlock();
        }
    }

    private File getWScheduleConf() {
        File commonStore = serviceManager.getCommonStore();
        String wscheduleConfFilePath = commonStore.getPath().concat(File.separator + "wschedule.properties");
        return Paths.get(wscheduleConfFilePath).toFile();
    }

}

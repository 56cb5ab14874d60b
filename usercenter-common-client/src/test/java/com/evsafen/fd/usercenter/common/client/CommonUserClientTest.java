/*
 * Tests the fallback order of a CommonUserClient built over RSA main and backup services. A query
 * first goes to a remote lookup function, then to local decryption with the main service, then
 * with the backup, and finally to the error answer. A mock config file moves the local lookup
 * ahead of the remote one. Each test uses its own config files and metric prefix, so the counters
 * asserted in one test are not moved by the other.
 */
package com.evsafen.fd.usercenter.common.client;

import static org.junit.Assert.assertEquals;

import com.evsafen.common.metrics.Metrics;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServiceSupplier;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;

public class CommonUserClientTest {

    private static long count(String name) {
        return Metrics.counter(name).get().getCount();
    }

    /**
     * Builds a client whose remote function counts its calls in remoteCalls and throws while
     * remoteDown[0] is true. The one-element array lets a test switch the remote off after the
     * lambda is built. A local answer is the decrypted text prefixed with local:, while an empty
     * plain text gives null, that is, no local answer.
     */
    private static CommonUserClient<String, String> client(DataEncryptServiceSupplier<String, String> services,
            String mockFile, String name, AtomicInteger remoteCalls, boolean[] remoteDown) {
        return CommonUserClientBuilder.<String, String, String, String>create()
                .remoteCommonUserClient(request -> {
                    remoteCalls.incrementAndGet();
                    if (remoteDown[0]) {
                        throw new IllegalStateException("remote down");
                    }
                    return "remote:" + request;
                })
                .dataEncryptServiceSupplier(services)
                .convertRequestFunction(Function.identity())
                .convertDecryptFunction(plain -> plain.isEmpty() ? null : "local:" + plain.trim())
                .errorQueryFunction(request -> "error")
                .commonClientConfig(() -> name)
                .build(Configs.APP, mockFile);
    }

    @Test
    public void clientFallsBackFromRemoteToMainThenBackupThenError() throws Exception {
        DataEncryptServiceSupplier<String, String> services = Configs.rsaServices("client.json");
        Configs.write("client.mock", "false");
        AtomicInteger remoteCalls = new AtomicInteger();
        boolean[] remoteDown = {false};
        CommonUserClient<String, String> client = client(services, "client.mock", "job.", remoteCalls, remoteDown);

        // rsaServices makes two separate key pairs, so each value is readable by only one service;
        // byBackup fails on the main service and goes on to the backup.
        String byMain = services.getMain().encrypt("alice");
        String byBackup = services.getBackup().encrypt("bob");
        assertEquals("remote:" + byMain, client.queryUserInfo(byMain));
        remoteDown[0] = true;
        assertEquals("local:alice", client.queryUserInfo(byMain));
        assertEquals("local:bob", client.queryUserInfo(byBackup));
        assertEquals("error", client.queryUserInfo("not-encrypted"));
        // Four queries ran and the remote threw on three of them. Two went on to the backup (bob
        // and the unencrypted text), and only the unencrypted text failed there too.
        assertEquals(4, count("job.queryUserInfo"));
        assertEquals(3, count("job.remoteQueryUserInfoException"));
        assertEquals(2, count("job.localQueryUserInfoBackup"));
        assertEquals(1, count("job.localQueryUserInfoException"));

        // With mock on, the local lookup answers and the remote is not called. With mock off again
        // and the remote still down, the remote is called once before the local fallback.
        Configs.write("client.mock", "true");
        remoteCalls.set(0);
        assertEquals("local:alice", client.queryUserInfo(byMain));
        assertEquals(0, remoteCalls.get());
        Configs.write("client.mock", "false");
        assertEquals("local:alice", client.queryUserInfo(byMain));
        assertEquals(1, remoteCalls.get());
    }

    @Test
    public void mockedClientAsksRemoteWhenLocalHasNoAnswerOrFails() throws Exception {
        DataEncryptServiceSupplier<String, String> services = Configs.rsaServices("mocked.json");
        Configs.write("mocked.mock", "true");
        boolean[] remoteDown = {false};
        CommonUserClient<String, String> client = client(services, "mocked.mock", "mocked.", new AtomicInteger(), remoteDown);
        // The empty string decrypts back to empty, which the convert function maps to null, so the
        // mocked client has no local answer and asks the remote.
        String noAnswer = services.getMain().encrypt("");
        assertEquals("remote:" + noAnswer, client.queryUserInfo(noAnswer));
        assertEquals("remote:not-encrypted", client.queryUserInfo("not-encrypted"));
        remoteDown[0] = true;
        assertEquals("error", client.queryUserInfo(noAnswer));
        assertEquals("error", client.queryUserInfo("not-encrypted"));
    }
}

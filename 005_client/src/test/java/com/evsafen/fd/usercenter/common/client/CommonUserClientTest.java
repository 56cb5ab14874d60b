package com.evsafen.fd.usercenter.common.client;

import static org.junit.Assert.assertEquals;

import com.evsafen.common.metrics.Metrics;
import com.evsafen.fd.usercenter.common.client.config.WConfigEncryptConfigSelector;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServiceSupplier;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;

public class CommonUserClientTest {

    private static long count(String name) {
        return Metrics.counter(name).get().getCount();
    }

    @Test
    public void clientFallsBackFromRemoteToMainThenBackupThenError() throws Exception {
        Configs.writeEncryptConfig("client.json", Configs.rsa(), Configs.rsa());
        Configs.write("client.mock", "false");
        DataEncryptServiceSupplier<String, String> services = Configs.textBuilder()
                .encryptConfigSelector(new WConfigEncryptConfigSelector(Configs.APP, "client.json")).buildRSA();
        AtomicInteger remoteCalls = new AtomicInteger();
        boolean[] remoteDown = {false};
        CommonUserClient<String, String> client = CommonUserClientBuilder.<String, String, String, String>create()
                .remoteCommonUserClient(request -> {
                    remoteCalls.incrementAndGet();
                    if (remoteDown[0]) {
                        throw new IllegalStateException("remote down");
                    }
                    return "remote:" + request;
                })
                .dataEncryptServiceSupplier(services)
                .convertRequestFunction(Function.identity())
                .convertDecryptFunction(plain -> "local:" + plain.trim())
                .errorQueryFunction(request -> "error")
                .commonClientConfig(() -> "job.")
                .build(Configs.APP, "client.mock");

        String byMain = services.getMain().encrypt("alice");
        String byBackup = services.getBackup().encrypt("bob");
        assertEquals("remote:" + byMain, client.queryUserInfo(byMain));
        remoteDown[0] = true;
        assertEquals("local:alice", client.queryUserInfo(byMain));
        assertEquals("local:bob", client.queryUserInfo(byBackup));
        assertEquals("error", client.queryUserInfo("not-encrypted"));
        assertEquals(4, count("job.queryUserInfo"));
        assertEquals(3, count("job.remoteQueryUserInfoException"));
        assertEquals(2, count("job.localQueryUserInfoBackup"));
        assertEquals(1, count("job.localQueryUserInfoException"));

        Configs.write("client.mock", "true");
        remoteCalls.set(0);
        assertEquals("local:alice", client.queryUserInfo(byMain));
        assertEquals(0, remoteCalls.get());
        Configs.write("client.mock", "false");
        assertEquals("local:alice", client.queryUserInfo(byMain));
        assertEquals(1, remoteCalls.get());
    }

    private static class Scripted extends AbstractCommonUserClient<String, String> {
        private final Function<String, String> remote;
        private final Function<String, String> local;

        Scripted(String mockFile, Function<String, String> remote, Function<String, String> local) {
            super(Configs.APP, mockFile);
            this.remote = remote;
            this.local = local;
            setCommonClientConfig(() -> "scripted.");
        }

        @Override
        public String errorQuery(String request) {
            return "error";
        }

        @Override
        public String remoteQueryUserInfo(String request) {
            return remote.apply(request);
        }

        @Override
        public String localQueryUserInfo(String request) {
            return local.apply(request);
        }
    }

    @Test
    public void fallbackBranches() throws Exception {
        Function<String, String> fails = request -> {
            throw new IllegalStateException("down");
        };
        Configs.write("plain.mock", "false");
        assertEquals("remote", new Scripted("plain.mock", r -> "remote", fails).queryUserInfo("q"));
        assertEquals("local", new Scripted("plain.mock", fails, r -> "local").queryUserInfo("q"));
        assertEquals(null, new Scripted("plain.mock", fails, r -> null).queryUserInfo("q"));
        assertEquals("error", new Scripted("plain.mock", fails, fails).queryUserInfo("q"));

        Configs.write("mock.mock", "true");
        assertEquals("local", new Scripted("mock.mock", fails, r -> "local").queryUserInfo("q"));
        assertEquals("remote", new Scripted("mock.mock", r -> "remote", r -> null).queryUserInfo("q"));
        assertEquals("remote", new Scripted("mock.mock", r -> "remote", fails).queryUserInfo("q"));
        assertEquals("error", new Scripted("mock.mock", fails, r -> null).queryUserInfo("q"));
        assertEquals("error", new Scripted("mock.mock", fails, fails).queryUserInfo("q"));
    }
}

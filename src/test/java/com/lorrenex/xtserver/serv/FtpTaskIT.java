package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTP task driven against an in-process Apache FtpServer. */
class FtpTaskIT {

    private FtpServer server;
    private int port;
    private Path ftpRoot;

    @BeforeEach
    void startServer(@TempDir Path dir) throws Exception {
        ftpRoot = Files.createDirectories(dir.resolve("ftphome"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(0);
        factory.addListener("default", listenerFactory.createListener());

        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.toString());
        List<Authority> auths = new ArrayList<>();
        auths.add(new WritePermission());
        user.setAuthorities(auths);
        factory.getUserManager().save(user);

        server = factory.createServer();
        server.start();
        // Port 0 picks a free port; read the bound one from the running listener.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private Task ftpTask(boolean send, Path localDir, String remoteDir) {
        Task t = ItSupport.newTask("ftp");
        t.put("send", send ? 0 : 1);
        t.put("host", "localhost:" + port);
        t.put("dir", localDir.toString());
        t.put("filePattern", "*.edi");
        t.put("remoteDir", remoteDir);
        t.put("user", "tester");
        t.put("password", "secret");
        t.put("maxRetries", 0);
        return t;
    }

    /** Task 18: upload a local file to the FTP server. */
    @Test
    void job18_ftpUpload(@TempDir Path dir) throws Exception {
        Path local = Files.createDirectory(dir.resolve("local"));
        ItSupport.write(local.resolve("out.edi"),
                ItSupport.isaEnvelope("S1", "R1", "000000001", "00401"));

        RecordingContext ctx = new RecordingContext();
        assertTrue(ItSupport.run(ftpTask(true, local, "/"), ctx));
        assertTrue(Files.exists(ftpRoot.resolve("out.edi")));
    }

    /** Task 19: download a remote file from the FTP server. */
    @Test
    void job19_ftpDownload(@TempDir Path dir) throws Exception {
        ItSupport.write(ftpRoot.resolve("in.edi"),
                ItSupport.isaEnvelope("S2", "R2", "000000002", "00401"));
        Path local = Files.createDirectory(dir.resolve("local"));

        RecordingContext ctx = new RecordingContext();
        assertTrue(ItSupport.run(ftpTask(false, local, "/"), ctx));
        assertTrue(Files.exists(local.resolve("in.edi")));
    }

    /** Task 20: download with no remote files transfers nothing -> overall false. */
    @Test
    void job20_ftpDownloadNoFiles(@TempDir Path dir) throws Exception {
        Path local = Files.createDirectory(dir.resolve("local"));
        RecordingContext ctx = new RecordingContext();
        assertFalse(ItSupport.run(ftpTask(false, local, "/"), ctx));
    }
}

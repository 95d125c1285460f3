/*
 * Runs the FTP task against an Apache FtpServer started fresh for each test, on a free port with a
 * temp home directory and a self-signed certificate for explicit FTPS. ftpTask builds a task with
 * the shared settings and the direction flag, and each test checks files on the local or server
 * side. An ftplet records whether the login session was secure, so the FTPS test can prove that
 * TLS was really negotiated.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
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
    /**
     * Written by the server's ftplet on login and read by the test afterward. It is volatile
     * because the two happen on different threads.
     */
    private volatile boolean loginSecure;

    @BeforeEach
    void startServer(@TempDir Path dir) throws Exception {
        // The FTP user's home, so server-side files can be checked and seeded directly on disk.
        ftpRoot = Files.createDirectories(dir.resolve("ftphome"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        // Port 0 lets the OS choose a free port, so parallel runs or busy ports do not clash.
        listenerFactory.setPort(0);
        listenerFactory.setSslConfiguration(selfSignedSsl(dir)); // explicit FTPS; plain FTP still works
        factory.addListener("default", listenerFactory.createListener());

        // Without the write permission the user could not store files, and uploads would fail.
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.toString());
        List<Authority> auths = new ArrayList<>();
        auths.add(new WritePermission());
        user.setAuthorities(auths);
        factory.getUserManager().save(user);
        // The ftplet runs on each login and captures only the session's secure flag for the FTPS
        // assertion.
        factory.setFtplets(new HashMap<>(Map.of("tls", new DefaultFtplet() {
            @Override
            public FtpletResult onLogin(FtpSession session, FtpRequest request) {
                loginSecure = session.isSecure();
                return null;
            }
        })));

        server = factory.createServer();
        server.start();
        // Port 0 picks a free port; read the bound one from the running listener.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** A self-signed localhost certificate made with the JDK's keytool. */
    private static SslConfiguration selfSignedSsl(Path dir) throws Exception {
        File keystore = dir.resolve("ftps.p12").toFile();
        // keytool is taken from the running JDK's java.home, so no PATH setup is needed. The store
        // password must equal the one given to the SSL factory below, and CN=localhost matches the
        // host the task connects to.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-storepass", "secret", "-keystore", keystore.toString())
                .inheritIO().start();
        // A nonzero exit means no keystore was written, so this fails here rather than later
        // inside the SSL setup.
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret");
        return ssl.createSslConfiguration();
    }

    @AfterEach
    void stopServer() {
        // The server can be null if startServer threw before creating it.
        if (server != null) {
            server.stop();
        }
    }

    private Task ftpTask(boolean send, Path localDir, String remoteDir) {
        Task t = ItSupport.newTask("ftp");
        // The task's "send" parameter takes 0 for upload and 1 for download, so true maps to 0.
        t.put("send", send ? 0 : 1);
        t.put("host", "localhost:" + port);
        t.put("dir", localDir.toString());
        // Only files whose names end in .edi are transferred.
        t.put("filePattern", "*.edi");
        t.put("remoteDir", remoteDir);
        t.put("user", "tester");
        t.put("password", "secret");
        t.put("maxRetries", 0);
        return t;
    }

    /** Upload a local file to the FTP server. */
    @Test
    void ftpUpload(@TempDir Path dir) throws Exception {
        Path local = Files.createDirectory(dir.resolve("local"));
        // The file holds a small X12 envelope built by ItSupport.
        ItSupport.write(local.resolve("out.edi"),
                ItSupport.isaEnvelope("S1", "R1", "000000001", "00401"));

        RecordingContext ctx = new RecordingContext();
        assertTrue(ItSupport.run(ftpTask(true, local, "/"), ctx));
        // With remoteDir "/" the file lands at the root of the user's home, which is ftpRoot on
        // disk.
        assertTrue(Files.exists(ftpRoot.resolve("out.edi")));
    }

    /** Download a remote file from the FTP server. */
    @Test
    void ftpDownload(@TempDir Path dir) throws Exception {
        ItSupport.write(ftpRoot.resolve("in.edi"),
                ItSupport.isaEnvelope("S2", "R2", "000000002", "00401"));
        Path local = Files.createDirectory(dir.resolve("local"));

        RecordingContext ctx = new RecordingContext();
        assertTrue(ItSupport.run(ftpTask(false, local, "/"), ctx));
        assertTrue(Files.exists(local.resolve("in.edi")));
    }

    /** FTPS: the same task with "Use FTPS (SSL)" sends and receives over TLS. */
    @Test
    void ftpsUploadThenDownload(@TempDir Path dir) throws Exception {
        Path local = Files.createDirectory(dir.resolve("local"));
        ItSupport.write(local.resolve("tls.edi"), ItSupport.isaEnvelope("S3", "R3", "000000003", "00401"));
        Task send = ftpTask(true, local, "/");
        send.put("ssl", true);
        assertTrue(ItSupport.run(send, new RecordingContext()));
        // The flag was set at login, so true shows the upload session ran over TLS.
        assertTrue(loginSecure);
        assertTrue(Files.exists(ftpRoot.resolve("tls.edi")));

        // Deleting the local copy means the existence check after the download can only pass if
        // the file was fetched again.
        Files.delete(local.resolve("tls.edi"));
        Task receive = ftpTask(false, local, "/");
        receive.put("ssl", true);
        assertTrue(ItSupport.run(receive, new RecordingContext()));
        assertTrue(Files.exists(local.resolve("tls.edi")));
    }

    /** Download with no remote files transfers nothing -> overall false. */
    @Test
    void ftpDownloadNoFiles(@TempDir Path dir) throws Exception {
        Path local = Files.createDirectory(dir.resolve("local"));
        RecordingContext ctx = new RecordingContext();
        // An empty remote directory means nothing was transferred, and the task reports that as
        // false.
        assertFalse(ItSupport.run(ftpTask(false, local, "/"), ctx));
    }
}

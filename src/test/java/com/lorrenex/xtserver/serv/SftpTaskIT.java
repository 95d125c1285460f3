/*
 * Runs the ftp task in SFTP mode against an in-process SSH server, so uploads and downloads go
 * through a real protocol stack. Each test gets a fresh server on a free port, with password login
 * and an SFTP subsystem whose root is a temporary directory. sftpTask builds a task aimed at that
 * port and those credentials. Each test then seeds files either locally or under sftpRoot, runs
 * the task and asserts where the files end up. The server is stopped after every test.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP send/receive against an embedded Apache MINA SSHD with a virtual
 * filesystem, exercising the ftp task with ssh enabled.
 */
class SftpTaskIT {

    private SshServer sshd;
    private int port;
    private Path sftpRoot;

    @BeforeEach
    void startServer(@TempDir Path dir) throws Exception {
        sftpRoot = Files.createDirectories(dir.resolve("sftphome"));
        sshd = SshServer.setUpDefaultServer();
        // Port 0 lets the operating system choose a free port, so the real port can only be read
        // back once the server has started.
        sshd.setPort(0);
        sshd.setHost("localhost");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator(
                (username, password, session) -> "tester".equals(username) && "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Every session sees sftpRoot as its filesystem root, so the remoteDir "/" used by the
        // tests maps to sftpRoot and the assertions can check that directory directly.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sshd.start();
        port = sshd.getPort();
    }

    @AfterEach
    void stopServer() throws Exception {
        // sshd stays null if setup failed before the server was created, and the guard keeps a
        // second exception from hiding the first.
        if (sshd != null) {
            sshd.stop(true);
        }
    }

    private Task sftpTask(boolean send, Path localDir, String remoteDir) {
        var t = ItSupport.newTask("ftp");
        // The tests treat a send value of 0 as upload and 1 as download: sftpUpload passes true
        // and expects the file to appear on the server.
        t.put("send", send ? 0 : 1);
        t.put("ssh", true);
        t.put("host", "localhost:" + port);
        t.put("dir", localDir.toString());
        t.put("filePattern", "*.edi");
        t.put("remoteDir", remoteDir);
        t.put("user", "tester");
        t.put("password", "secret");
        // The task is configured with zero retries.
        t.put("maxRetries", 0);
        return t;
    }

    @Test
    void sftpUpload(@TempDir Path dir) throws Exception {
        var local = Files.createDirectory(dir.resolve("local"));
        ItSupport.write(local.resolve("out.edi"), ItSupport.isaEnvelope("S1", "R1", "000000001", "00401"));
        var ctx = new RecordingContext();

        assertTrue(ItSupport.run(sftpTask(true, local, "/"), ctx));
        assertTrue(Files.exists(sftpRoot.resolve("out.edi")));
    }

    @Test
    void sftpDownload(@TempDir Path dir) throws Exception {
        ItSupport.write(sftpRoot.resolve("in.edi"), ItSupport.isaEnvelope("S2", "R2", "000000002", "00401"));
        var local = Files.createDirectory(dir.resolve("local"));
        var ctx = new RecordingContext();

        assertTrue(ItSupport.run(sftpTask(false, local, "/"), ctx));
        assertTrue(Files.exists(local.resolve("in.edi")));
    }

    @Test
    void sftpDownloadNoFiles(@TempDir Path dir) throws Exception {
        var local = Files.createDirectory(dir.resolve("local"));
        var ctx = new RecordingContext();

        // When nothing under sftpRoot matches *.edi, the download returns false rather than
        // throwing.
        assertFalse(ItSupport.run(sftpTask(false, local, "/"), ctx));
    }
}

/*
 * Moves files between a local directory and a remote server over plain FTP, FTPS or SFTP, as
 * chosen by a task's settings. run reads the settings and hands off to ftp or sftp. Both split an
 * optional "host:port", connect and log in, then either upload the local files that localFiles
 * finds or list the remote directory and download the entries that wildcard accepts. joinRemote
 * builds every remote path, each transfer is reported through the JobContext log, and a finally
 * block closes the connection. Sending returns true once the loop ends, while receiving returns
 * true only if at least one file arrived.
 */
package com.lorrenex.xtserver.serv;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/** Sends and receives files over FTP, FTPS, or SFTP. */
public final class FtpClient {

    /**
     * Only static methods are used, so no instances are made.
     */
    private FtpClient() {}

    /** @return true when sending, or when at least one file was received. */
    static boolean run(Task t, JobContext ctx) throws Exception {
        boolean send = t.getInt("send") == 0; // combo idx 0 = Send, 1 = Receive
        boolean ssh = t.getBool("ssh");
        boolean ssl = t.getBool("ssl");
        String host = t.getString("host");
        String user = t.getString("user");
        String pwd = t.getString("password");
        String dir = t.getString("dir");
        String pattern = t.getString("filePattern");
        String remoteDir = t.getString("remoteDir");

        // The ssh flag wins over ssl, and ssl is read only on the FTP path.
        if (ssh) {
            return sftp(ctx, send, host, user, pwd, dir, pattern, remoteDir);
        }
        return ftp(ctx, send, ssl, host, user, pwd, dir, pattern, remoteDir);
    }

    private static boolean ftp(JobContext ctx, boolean send, boolean ssl,
                               String host, String user, String pwd,
                               String dir, String pattern, String remoteDir) throws Exception {
        FTPClient client = ssl ? new FTPSClient() : new FTPClient();
        int port = FTP.DEFAULT_PORT; // default port; host may carry "host:port"
        String h = host;
        // The host is split at its first colon, so "box:2121" gives host "box" and port 2121; a
        // non-numeric port throws NumberFormatException before any connection is made.
        if (host.contains(":")) {
            h = host.substring(0, host.indexOf(':'));
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1).trim());
        }
        client.connect(h, port);
        // The try/finally has not been entered yet, so the socket is closed here by hand before
        // the exception.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
            throw new IOException("FTP server refused connection: " + host);
        }
        try {
            if (!client.login(user, pwd)) {
                throw new IOException("FTP login failed");
            }
            // Passive mode and binary type are set after login and before any transfer, and binary
            // mode sends file bytes without changing line endings.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);

            List<String> done = new ArrayList<>();
            if (send) {
                for (Path file : localFiles(dir, pattern)) {
                    String remote = joinRemote(remoteDir, file.getFileName().toString());
                    try (InputStream in = Files.newInputStream(file)) {
                        // storeFile reports failure by returning false, so the file is left out of
                        // done and not logged, and the loop goes on to the next file.
                        if (client.storeFile(remote, in)) {
                            done.add(file.getFileName().toString());
                            ctx.log("ftp send", host, remote);
                        }
                    }
                }
                return true;
            } else {
                // The server lists the whole directory, and the pattern is applied on this side by
                // wildcard.
                for (FTPFile f : client.listFiles(remoteDir)) {
                    if (f.isFile() && wildcard(pattern, f.getName())) {
                        String remote = joinRemote(remoteDir, f.getName());
                        Path local = Paths.get(dir, f.getName());
                        try (OutputStream out = Files.newOutputStream(local)) {
                            if (client.retrieveFile(remote, out)) {
                                done.add(f.getName());
                                ctx.log("ftp receive", host, local.toString());
                            }
                        }
                    }
                }
            }
            return !done.isEmpty();
        } finally {
            // Close errors are swallowed so they cannot replace the returned result or an
            // exception already in flight.
            try {
                client.logout();
                client.disconnect();
            } catch (IOException ignore) {
                // best-effort disconnect
            }
        }
    }

    private static boolean sftp(JobContext ctx, boolean send,
                                String host, String user, String pwd,
                                String dir, String pattern, String remoteDir) throws Exception {
        JSch jsch = new JSch();
        int port = 22; // default port; host may carry "host:port"
        String h = host;
        if (host.contains(":")) {
            h = host.substring(0, host.indexOf(':'));
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1).trim());
        }
        Session session = jsch.getSession(user, h, port);
        session.setPassword(pwd);
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        // The connect timeout is given in milliseconds, so the session waits 15 seconds at most.
        session.connect(15000);
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
        try {
            List<String> done = new ArrayList<>();
            if (send) {
                for (Path file : localFiles(dir, pattern)) {
                    String remote = joinRemote(remoteDir, file.getFileName().toString());
                    // Unlike storeFile, put throws on failure, so one failed upload stops the
                    // remaining files and leaves run with an exception.
                    channel.put(file.toString(), remote);
                    done.add(file.getFileName().toString());
                    ctx.log("ftp send", host, remote);
                }
                return true;
            } else {
                @SuppressWarnings("unchecked")
                Vector<ChannelSftp.LsEntry> entries = channel.ls(joinRemote(remoteDir, "*"));
                for (ChannelSftp.LsEntry e : entries) {
                    if (!e.getAttrs().isDir() && wildcard(pattern, e.getFilename())) {
                        String remote = joinRemote(remoteDir, e.getFilename());
                        Path local = Paths.get(dir, e.getFilename());
                        channel.get(remote, local.toString());
                        done.add(e.getFilename());
                        ctx.log("ftp receive", host, local.toString());
                    }
                }
            }
            return !done.isEmpty();
        } finally {
            // The channel is closed before the session that carries it.
            channel.disconnect();
            session.disconnect();
        }
    }

    /** Lists the top-level files in dir matching the wildcard pattern. */
    private static List<Path> localFiles(String dir, String pattern) throws IOException {
        List<Path> files = new ArrayList<>();
        Path d = Paths.get(dir);
        if (!Files.isDirectory(d)) {
            throw new IOException("Path does not exist: " + dir);
        }
        // A blank pattern becomes the glob "*.*", which needs a dot in the name, so "README" is
        // skipped here even though wildcard would accept it. Only entries directly in the
        // directory are visited, and isRegularFile drops subdirectories.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, pattern.isBlank() ? "*.*" : pattern)) {
            for (Path p : ds) {
                if (Files.isRegularFile(p)) {
                    files.add(p);
                }
            }
        }
        return files;
    }

    private static String joinRemote(String dir, String name) {
        // With no remote directory the bare name is used, which resolves against the server's
        // current directory.
        if (dir == null || dir.isBlank()) {
            return name;
        }
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static boolean wildcard(String pattern, String name) {
        // Any of these patterns matches everything. Otherwise "?" stands for one character and "*"
        // for any run of characters, so "rep?.csv" becomes the regex rep.\.csv and matches
        // "rep1.csv". matches must cover the whole name and is case-sensitive.
        if (pattern == null || pattern.isBlank() || pattern.equals("*.*") || pattern.equals("*")) {
            return true;
        }
        String regex = pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
        return name.matches(regex);
    }
}

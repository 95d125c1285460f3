/*
 * Splits the server text into host and port and builds an SMTP session from them plus an auth
 * flag. It then fills a plain-text MIME message and sends it, logging in only when a password is
 * given. Errors from port parsing, address parsing or sending reach the caller.
 */
package com.lorrenex.xtserver.serv;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** Sends a plain-text e-mail over SMTP. */
public final class Mailer {

    private Mailer() {}

    /**
     * @param server "host" or "host:port" (port 25 when absent)
     * @param password when given, logs in as {@code from}
     */
    public static void send(String server, String from, String password,
                            String to, String subject, String body) throws MessagingException {
        String host = server.trim();
        int port = 25;
        if (host.contains(":")) {
            // For mail.example.com:587 the host is mail.example.com and the port is 587. A port
            // that is not a number throws NumberFormatException.
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1).trim());
            host = host.substring(0, host.indexOf(':'));
        }
        // A null or empty password sends without login and sets mail.smtp.auth to false.
        boolean auth = password != null && !password.isEmpty();
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", String.valueOf(auth));

        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress(from));
        // The to text may list several comma-separated recipients.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject);
        msg.setText(body);
        msg.setSentDate(new Date());
        if (auth) {
            // The from address also serves as the login user name.
            Transport.send(msg, from, password);
        } else {
            Transport.send(msg);
        }
    }
}

/*
 * Runs the email task against a GreenMail SMTP server started in process, with one account whose
 * login and password match the task settings. One test checks plain delivery and one checks that
 * sendOnError holds mail back after a successful run. A third runs a whole scheduled job through
 * Runtime so that a later failing task triggers the held mail, whose body must carry the error.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Email task driven against an in-process SMTP server (GreenMail). */
class EmailTaskIT {

    /**
     * The account's login is its email address with password "pw", matching the addr and password
     * the tests set on the task.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig()
                    .withUser("sender@example.com", "sender@example.com", "pw"));

    /** Sending an email through the fake SMTP server delivers the message. */
    @Test
    void emailSend() throws Exception {
        // The port is read from the running server and joined to the host as one "host:port"
        // server value.
        int port = greenMail.getSmtp().getPort();
        Task email = ItSupport.newTask("email");
        email.put("server", "localhost:" + port);
        email.put("addr", "sender@example.com");
        email.put("password", "pw");
        email.put("to", "dest@example.com");
        email.put("subject", "Job24");
        email.put("body", "hello from integration test");

        RecordingContext ctx = new RecordingContext();
        // A true result means the task reported success. It does not by itself prove delivery,
        // which the wait below checks.
        assertTrue(ItSupport.run(email, ctx));

        // Delivery can lag behind the task's return, so this waits up to 5000 ms for one message.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Job24", received[0].getSubject());
    }

    /** With sendOnError set, a successful run sends nothing. */
    @Test
    void emailSendOnErrorDefers() throws Exception {
        int port = greenMail.getSmtp().getPort();
        Task email = ItSupport.newTask("email");
        email.put("server", "localhost:" + port);
        email.put("addr", "sender@example.com");
        email.put("password", "pw");
        email.put("to", "dest@example.com");
        email.put("subject", "ShouldNotSend");
        email.put("body", "deferred");
        // With this flag a successful run sends nothing. The zero count below expects no mail left
        // in the server from the other tests.
        email.put("sendOnError", true);

        RecordingContext ctx = new RecordingContext();
        assertTrue(ItSupport.run(email, ctx));

        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /** A failing run sends the e-mail of a task marked "Send only on error". */
    @Test
    void failingRunSendsErrorEmail(@TempDir Path dir) throws Exception {
        Task email = ItSupport.newTask("email");
        email.put("server", "localhost:" + greenMail.getSmtp().getPort());
        email.put("addr", "sender@example.com");
        email.put("password", "pw");
        email.put("to", "dest@example.com");
        email.put("subject", "RunFailed");
        email.put("sendOnError", true);
        // The exec task points at a program that cannot exist, so the run fails.
        Job job = RuntimeTest.everySecond("exec", "cmd", "/no/such/program");
        // Placing the email task first means it is reached before the failure, and the mail must
        // still go out once the later task errors.
        job.getTasks().add(0, email);
        Runtime rt = new Runtime(new JobStore(dir), new LogStore(dir));
        rt.getJobStore().save("failing", job);

        // A scheduled run via the Runtime, not a direct task call, is what reaches the error-mail
        // path.
        rt.run("failing");

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("RunFailed", received.getSubject());
        // The body has to name the failing program, so the error text flows into the mail.
        assertTrue(GreenMailUtil.getBody(received).contains("/no/such/program"));
    }
}

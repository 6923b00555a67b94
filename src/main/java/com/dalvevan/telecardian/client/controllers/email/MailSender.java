/*
 * Builds and sends SMTP mail through JavaMail. The constructor decodes the credentials and creates
 * one Session set up for authenticated STARTTLS. The sender is that session's Authenticator, so
 * the session asks it for credentials through getPasswordAuthentication. Callers assemble a Mail
 * with MailBuilder, turn it into a MimeMessage with createMessage and hand that to sendMessage;
 * both methods are synchronized on the sender. The nested classes provide the mail value types, an
 * in-memory DataSource for body text, and a security Provider that is registered once when the
 * class loads.
 */
package com.dalvevan.telecardian.client.controllers.email;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import com.dalvevan.utils.ValueCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends Authenticator {
    /**
     * Stored already decoded and returned to the session on each authentication request.
     */
    private String username;
    private String password;
    /**
     * Created once in the constructor. Every message from createMessage uses its properties and
     * this authenticator.
     */
    private Session session;

    static {
        // Runs once at class load and appends the provider below to the JVM-wide provider list,
        // after the providers already installed.
        Security.addProvider(new JSSEProvider());
    }

    public MailSender(String username, String password) {
        // Both arguments go through ValueCodec.decode with the same key string, and only the
        // decoded results are kept.
        this.username = ValueCodec.decode(username, "key1");
        this.password = ValueCodec.decode(password, "key1");

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        // Host and port can be overridden through JVM system properties; otherwise the defaults
        // given here apply.
        props.setProperty("mail.host", System.getProperty("mail.smtp.host", "mailservice.example"));
        props.put("mail.smtp.auth", "true");
        // Port 587 takes a plain connection that STARTTLS upgrades, so ssl.enable stays off.
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.put("mail.smtp.starttls.enable", "true");
        // With quitwait false, closing the connection does not wait for the server's reply to
        // QUIT.
        props.setProperty("mail.smtp.quitwait", "false");
        // Read, connect and write timeouts are each 30000 ms, so a stalled step fails after 30
        // seconds instead of blocking the calling thread.
        props.put("mail.smtp.timeout", 30000);
        props.put("mail.smtp.connectiontimeout", 30000);
        props.put("mail.smtp.writetimeout", 30000);

        // getInstance creates a new session rather than sharing the default one, and this object
        // is its Authenticator.
        session = Session.getInstance(props, this);
    }

    /**
     * Uses the mail's sender address for both the Sender and the From header, then adds each
     * recipient and the body parts.
     */
    public synchronized MimeMessage createMessage(Mail mail) throws MessagingException {
        MimeMessage msg = new MimeMessage(session);
        msg.setSender(new InternetAddress(mail.getSender()));
        msg.setSubject(mail.getSubject());
        msg.setFrom(new InternetAddress(mail.getSender()));
        for (Mail.Recipient recipient : (List<Mail.Recipient>) mail.getRecipients()) {
            Message.RecipientType type = null;
            // Maps the model's recipient type to the matching JavaMail type. A recipient whose
            // type is null throws NullPointerException at this switch.
            switch (recipient.getType()) {
                case TO:
                    type = Message.RecipientType.TO;
                    break;
                case CC:
                    type = Message.RecipientType.CC;
                    break;
                case BCC:
                    type = Message.RecipientType.BCC;
                    break;
            }
            msg.addRecipient(type, new InternetAddress(recipient.getAddress()));
        }

        // Parts are added in a fixed order: plain text, then HTML, then one part per attachment. A
        // null body leaves its part out.
        Multipart multipart = new MimeMultipart();

        if (mail.getTextBody() != null) {
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The text is encoded as UTF-8, and the content type names that charset.
            ByteArrayDataSource ds =  new ByteArrayDataSource(mail.getTextBody().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
            messageBodyPart.setDataHandler(new DataHandler(ds));
            multipart.addBodyPart(messageBodyPart);
        }

        if (mail.getHtmlBody() != null) {
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            ByteArrayDataSource ds =  new ByteArrayDataSource(mail.getHtmlBody().getBytes(), "text/html");
            messageBodyPart.setDataHandler(new DataHandler(ds));
            multipart.addBodyPart(messageBodyPart);
        }

        // getAttachments must not be null; a Mail from MailBuilder always carries a list, possibly
        // an empty one.
        if (!mail.getAttachments().isEmpty()) {
            for (Mail.Attachment attachment : (List<Mail.Attachment>) mail.getAttachments()) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                // FileDataSource holds only the path. The file is read when the message is written
                // out, so it must still exist when sendMessage runs.
                FileDataSource ds = new FileDataSource(attachment.getPath());
                bodyPart.setDataHandler(new DataHandler(ds));
                // The name shown to recipients can differ from the file's name on disk.
                bodyPart.setFileName(attachment.getName());
                multipart.addBodyPart(bodyPart);
            }
        }

        msg.setContent(multipart);

        return msg;
    }

    public synchronized void sendMessage(Message message) throws MessagingException {
        // Transport.send connects with the message's own session, sends the message and closes the
        // connection. Any failure surfaces as MessagingException.
        Transport.send(message);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Called by the session during SMTP login. It returns the decoded values stored by the
        // constructor.
        return new PasswordAuthentication(username, password);
    }

    /**
     * Value holder whose fields are set only through the static setters, which MailBuilder.build
     * calls.
     */
    public static class Mail {
        private String sender;
        private String subject;
        private String textBody;
        private String htmlBody;
        private List recipients;
        private List attachments;

        public List getAttachments() {
            return attachments;
        }

        public String getHtmlBody() {
            return htmlBody;
        }

        public List getRecipients() {
            return recipients;
        }

        public String getSender() {
            return sender;
        }

        public String getSubject() {
            return subject;
        }

        public String getTextBody() {
            return textBody;
        }

        static void setAttachments(Mail instance, List value) {
            instance.attachments = value;
        }

        static void setHtmlBody(Mail instance, String value) {
            instance.htmlBody = value;
        }

        static void setRecipients(Mail instance, List value) {
            instance.recipients = value;
        }

        static void setSender(Mail instance, String value) {
            instance.sender = value;
        }

        static void setSubject(Mail instance, String value) {
            instance.subject = value;
        }

        static void setTextBody(Mail instance, String value) {
            instance.textBody = value;
        }

        /**
         * Pairs a file path on disk with the attachment name shown to recipients.
         */
        public static class Attachment{
            public String path;
            public String name;

            public Attachment(String path, String name) {
                this.path = path;
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public String getPath() {
                return path;
            }

        }

        /**
         * Collects the fields of a Mail. build passes these same list objects to the Mail rather
         * than copies, so calls to addRecipient or addAttachment after build also change the built
         * Mail.
         */
        public static class MailBuilder {
            private String sender;
            private String subject;
            private String textBody;
            private String htmlBody;
            private List recipients = new ArrayList();
            private List attachments = new ArrayList();

            public MailBuilder addAttachment(Mail.Attachment value) {
                attachments.add(value);
                return this;
            }

            public MailBuilder addRecipient(Recipient value) {
                recipients.add(value);
                return this;
            }

            public Mail build() {
                Mail instance = new Mail();
                Mail.setSender(instance, sender);
                Mail.setRecipients(instance, recipients);
                Mail.setSubject(instance, subject);
                Mail.setTextBody(instance, textBody);
                Mail.setHtmlBody(instance, htmlBody);
                Mail.setAttachments(instance, attachments);
                return instance;
            }

            public MailBuilder setSender(String value) {
                sender = value;
                return this;
            }

            public MailBuilder setSubject(String value) {
                subject = value;
                return this;
            }

            public MailBuilder setTextBody(String value) {
                textBody = value;
                return this;
            }
        }

        /**
         * The one-argument constructor makes a TO recipient.
         */
        public static class Recipient {
            public enum TYPE {
                TO,
                CC,
                BCC
            }

            private TYPE type;
            private String address;

            public Recipient(String address) {
                this(TYPE.TO, address);
            }

            public Recipient(TYPE type, String address) {
                this.type = type;
                this.address = address;
            }

            public String getAddress() {
                return address;
            }

            public TYPE getType() {
                return type;
            }
        }
    }

    /**
     * Provider named HarmonyJSSE, version 1.0. Its entries map the TLS SSLContext and the X509 key
     * and trust manager factories to implementation class names, with TLSv1 as an alias of TLS.
     * The entries are put inside doPrivileged so that a security manager does not block installing
     * them.
     */
    private static final class JSSEProvider extends Provider {
        public JSSEProvider() {
            super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run() {
                    put("SSLContext.TLS",
                            "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
                    put("Alg.Alias.SSLContext.TLSv1", "TLS");
                    put("KeyManagerFactory.X509",
                            "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
                    put("TrustManagerFactory.X509",
                            "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
                    return null;
                }
            });

        }
    }


    /**
     * Serves an in-memory byte array as the content of a body part.
     */
    private static class ByteArrayDataSource implements DataSource {

        private byte[] data; // data
        private String type; // content-type

        /* Create a datasource from a byte array */
        public ByteArrayDataSource(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        /* Return an input stream */
        @Override
        public InputStream getInputStream() {
            // A new stream on every call, so the same body can be read any number of times.
            return new ByteArrayInputStream(data);
        }

        /* Return the content type */
        @Override
        public String getContentType() {
            // A null type falls back to the generic binary content type.
            return (type == null) ? "application/octet-stream" : type;
        }

        /* Return a name for this object */
        @Override
        public String getName() {
            return "ByteArrayDataSource";
        }

        /* The body is only read, never written through the source */
        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Not Supported");
        }
    }

}

/*
 * Emails an archived record through UploadService with SEND_TYPE 4 and catches the mail with a
 * GreenMail SMTP server on loopback. Records come from DriveJobsTest.archived, which switches
 * every send format on. The tests watch the result through bit 4 of the record's sent column, read
 * with DriveJobsTest.row, and through the messages GreenMail received. Each test must call
 * startSmtp before email, because tearDown stops the server unconditionally.
 */
package com.dalvevan.telecardian.client.controllers.email;

import static com.dalvevan.telecardian.client.controllers.googleDrive.DriveJobsTest.archived;
import static com.dalvevan.telecardian.client.controllers.googleDrive.DriveJobsTest.await;
import static com.dalvevan.telecardian.client.controllers.googleDrive.DriveJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import com.dalvevan.telecardian.client.controllers.service.UploadService;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import com.dalvevan.telecardian.client.views.SettingsActivity;
import com.dalvevan.telecardian.client.views.ShadowPdfDocument;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Emailing a record (SEND_TYPE 4) through UploadService and SendMailTask to GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class SendMailTaskTest {
    /**
     * Robolectric's application for this test; the services, settings screen and content provider
     * all use it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startSmtp; tearDown assumes every test started it.
     */
    private GreenMail smtp;

    private void startSmtp(GreenMailConfiguration config) {
        // Port 0 with dynamicPort lets GreenMail take a free port; the port it actually got is
        // read back below.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()).withConfiguration(config);
        smtp.start();
        // The mail system properties carry the loopback host and that dynamic port for the sending
        // side.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @After
    public void tearDown() {
        smtp.stop();
    }

    /**
     * Starts one upload of one record to the fixed address. The controller is returned so a test
     * can send the same service instance a second command.
     */
    private ServiceController<UploadService> email(long id) {
        Intent intent = new Intent(app, UploadService.class).putExtra("SEND_TYPE", 4)
                .putExtra("SEND_ADDRESS", "doc@example.org").putExtra("UPLOAD_RECS", new long[]{id});
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent).create();
        // startCommand delivers the intent given to buildService through onStartCommand.
        service.startCommand(0, 1);
        return service;
    }

    /**
     * Column 0 of DriveJobsTest.row is "sent", a bit set; these tests look at bit 4, which marks
     * the emailed record.
     */
    private int sent(long id) {
        try (Cursor c = row(app, id)) {
            return c.getInt(0);
        }
    }

    /** Every format on but BSE, turned off on the General screen: the mail carries the other four. */
    @Test
    public void recordEmailedWithChosenAttachments() throws Exception {
        // Authentication is disabled here, so the task's login does not stand in the way and the
        // mail is accepted.
        startSmtp(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        long id = archived(app, "mail.bse", 5);
        // Opens the settings screen on the General action, as the app's own menu would; the
        // preference fragment sits in android.R.id.content.
        SettingsActivity general = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("com.dalvevan.telecardian.client.SETTINGS_GENERAL").setClass(app, SettingsActivity.class)).setup().get();
        ((PreferenceFragmentCompat) general.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference("send_format_bse").performClick();
        email(id);
        // Waiting on bit 4 rather than on GreenMail makes the test wait until the task has also
        // marked the row.
        await(() -> (sent(id) & 4) != 0);
        MimeMessage message = smtp.getReceivedMessages()[0];
        assertEquals("doc@example.org", message.getAllRecipients()[0].toString());
        MimeMultipart parts = (MimeMultipart) message.getContent();
        StringBuilder names = new StringBuilder();
        // Part 0 is the body, so names are collected from part 1 on, each followed by a space; the
        // space makes ".pdf " match only at the end of a file name.
        for (int i = 1; i < parts.getCount(); i++) names.append(parts.getBodyPart(i).getFileName()).append(' ');
        // One body part plus four attachments: pdf, hl7aecg (as .xml), faz and edf.
        assertEquals(5, parts.getCount());
        for (String ext : new String[]{".pdf ", ".xml ", ".faz ", ".edf "}) assertTrue(names.toString(), names.toString().contains(ext));
    }

    /** The server refuses the login: each try reports an error and the task retries until the upload is cancelled. */
    @Test
    public void smtpRefusingRetriedUntilCancelled() throws Exception {
        // The default configuration keeps authentication on, so the task's login is refused.
        startSmtp(GreenMailConfiguration.aConfig());
        long id = archived(app, "refused.bse", 6);
        // Collects the MESSAGE extra of every SERVICE_MESSAGE broadcast; a missing extra is kept
        // as the text "null".
        List<String> messages = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(String.valueOf(intent.getStringExtra("MESSAGE")));
            }
        }, new IntentFilter("SERVICE_MESSAGE"));
        ServiceController<UploadService> service = email(id);
        // 535 is the SMTP reply for a refused login; at least one attempt has reported it by the
        // time this wait ends.
        await(() -> messages.stream().anyMatch(m -> m.contains("535")));
        // A second command with CANCEL_UPLOAD, startId 2, goes to the running service directly and
        // must make it stop itself.
        service.get().onStartCommand(new Intent().putExtra("CANCEL_UPLOAD", true), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The record never got bit 4 and the server never received a message, so no attempt
        // succeeded.
        assertEquals(0, sent(id) & 4);
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}

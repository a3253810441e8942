/*
 * Checks that LenientBinaryFileMarshaler writes the configured attachment's bytes to the output
 * stream. When no attachment has that name, it writes an attachment of another name. When the
 * message has no attachments at all, it fails with a MessagingException.
 */
package org.apache.servicemix.components.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.activation.DataHandler;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.servicemix.jbi.messaging.NormalizedMessageImpl;
import org.apache.servicemix.jbi.util.ByteArrayDataSource;
import org.junit.Before;
import org.junit.Test;

public class LenientBinaryFileMarshalerTest {

    private final LenientBinaryFileMarshaler marshaler = new LenientBinaryFileMarshaler();

    @Before
    public void configureAsServicemixXml() {
        // The name "content" is what the first test expects to be chosen and what the third test
        // expects in the error message.
        marshaler.setAttachment("content");
    }

    private String write(NormalizedMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tests pass null for the exchange, so only the message and the stream shape the
        // output.
        marshaler.writeMessage(null, message, out, "out.bin");
        // Attachments are built from UTF-8 text, so decoding as UTF-8 turns the written bytes back
        // into that text.
        return out.toString("UTF-8");
    }

    private static void attach(NormalizedMessage message, String name, String text) throws Exception {
        message.addAttachment(name, new DataHandler(new ByteArrayDataSource(text.getBytes("UTF-8"), "text/plain")));
    }

    @Test
    public void writesTheConfiguredAttachment() throws Exception {
        NormalizedMessage message = new NormalizedMessageImpl();
        attach(message, "other", "wrong");
        // Both an unrelated name and the configured name are present, so getting "right" shows the
        // configured name wins over the other one.
        attach(message, "content", "right");
        assertEquals("right", write(message));
    }

    @Test
    public void fallsBackToAnAttachmentOfAnotherName() throws Exception {
        NormalizedMessage message = new NormalizedMessageImpl();
        // There is no "content" attachment here, so "hello.txt" is the only one the marshaler can
        // fall back to.
        attach(message, "hello.txt", "hello");
        assertEquals("hello", write(message));
    }

    @Test
    public void refusesAMessageWithoutAttachments() throws Exception {
        try {
            write(new NormalizedMessageImpl());
            fail("a message without attachments was written");
        } catch (MessagingException e) {
            // The message names the configured attachment that was looked for.
            assertEquals("Could not find attachment: content", e.getMessage());
        }
    }
}

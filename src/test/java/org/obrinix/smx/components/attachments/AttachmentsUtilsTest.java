/*
 * Tests AttachmentsUtils helpers. A file-backed DataHandler reads back byte for byte and can be
 * written out to a file and to a stream. A handler for a missing file is created without error and
 * fails with IOException only when read. The list of attachment names is a separate copy of the
 * message's names.
 */
package org.obrinix.smx.components.attachments;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.servicemix.jbi.messaging.NormalizedMessageImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachmentsUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileAttachmentIsReadBackAndWrittenOut() throws Exception {
        // Zero and 0xff bytes are included so any text conversion on the way would change the
        // data.
        byte[] data = { 0, 1, 2, (byte) 0xff, 'a' };
        File source = folder.newFile("in.bin");
        Files.write(source.toPath(), data);
        // This uses the path-string form; the missing-file test uses the File form.
        DataHandler dh = AttachmentsUtils.getFileAsAttachment(source.getPath());

        assertArrayEquals(data, AttachmentsUtils.getAttachmentAsByteArray(dh));
        File copy = new File(folder.getRoot(), "copy.bin");
        // The same handler is read three times in a row, so each read must give the full data
        // again.
        AttachmentsUtils.writeAttachmentToFile(dh, copy.getPath());
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        AttachmentsUtils.writeAttachmentToOutputStrean(dh, stream);
        assertArrayEquals(data, stream.toByteArray());
    }

    @Test
    public void missingFileFailsOnlyWhenRead() throws Exception {
        // No file exists at this path, yet creating the handler must not throw.
        DataHandler dh = AttachmentsUtils.getFileAsAttachment(new File(folder.getRoot(), "missing.bin"));
        try {
            AttachmentsUtils.getAttachmentAsByteArray(dh);
            fail("a missing file was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void attachmentNamesAreASeparateList() throws Exception {
        NormalizedMessage message = new NormalizedMessageImpl();
        // The new file is empty; only its name matters for this test.
        message.addAttachment("a.txt", AttachmentsUtils.getFileAsAttachment(folder.newFile("a.txt")));
        List<String> names = AttachmentsUtils.getAttachmentNames(message);
        assertEquals(Arrays.asList("a.txt"), names);
        // Clearing the returned list must leave the message's own attachment names as they were.
        names.clear();
        assertEquals(1, message.getAttachmentNames().size());
    }
}

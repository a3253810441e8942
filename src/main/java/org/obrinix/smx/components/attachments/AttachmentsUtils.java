/*
 * Static helpers that move attachment data held in a DataHandler to and from byte arrays, files
 * and streams, and list the attachment names of a message. Each file and byte array helper goes
 * through writeAttachmentToOutputStrean, so every write ends with a flush.
 */
package org.obrinix.smx.components.attachments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade to the ServiceMix attachments API
 */
public class AttachmentsUtils {
    private static final Log log = LogFactory.getLog(AttachmentsUtils.class);

    /**
     * The whole attachment is buffered in memory before the array is returned.
     */
    public static byte[] getAttachmentAsByteArray(DataHandler dh) throws IOException {
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        writeAttachmentToOutputStrean(dh,bos);
        return bos.toByteArray();
    }

    public static DataHandler getFileAsAttachment(String fileName) {
        return getFileAsAttachment(new File(fileName));
    }

    public static DataHandler getFileAsAttachment(File file) {
        return new DataHandler(new FileDataSource(file));
    }

    /**
     * The file is created or overwritten, and the stream is closed in the finally block even when
     * writing fails.
     */
    public static void writeAttachmentToFile(DataHandler dh, String fileName) throws IOException {
        File destinationFile = new File(fileName);
        FileOutputStream outputStream = new FileOutputStream(destinationFile);
        try {
            writeAttachmentToOutputStrean(dh, outputStream);
        } finally {
            outputStream.close();
        }
    }

    public static void writeAttachmentToFile(DataHandler dh, File destinationFile) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(destinationFile);
        try {
            writeAttachmentToOutputStrean(dh, outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * The caller keeps ownership of the stream: it is flushed here but never closed.
     */
    public static void writeAttachmentToOutputStrean(DataHandler dh, OutputStream os) throws IOException {
        dh.writeTo(os);
        os.flush();
    }
    
    /**
     * The names are copied into a new list, so changing the returned list does not change the set
     * held by the message.
     */
    public static List<String> getAttachmentNames(NormalizedMessage message) throws IOException {
        List<String> attachmentNames=new ArrayList<String>();
        attachmentNames.addAll(message.getAttachmentNames());
        return attachmentNames;
    }    
}

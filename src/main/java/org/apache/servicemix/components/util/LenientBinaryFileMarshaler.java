/*
 * Writes a message's binary payload to an output stream, taking it from the attachment named by
 * getAttachment() or, if that one is absent, from another attachment on the message.
 */
package org.apache.servicemix.components.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import javax.activation.DataHandler;
import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.servicemix.jbi.util.FileUtil;

/**
 * Declares only writeMessage; all other behavior comes from BinaryFileMarshaler.
 */
public class LenientBinaryFileMarshaler extends BinaryFileMarshaler {

    /**
     * Write the message as a binary file
     * 
     * @param exchange
     * @param normalizedMessage
     * @param out
     * @throws IOException
     * @throws JBIException
     */
    public void writeMessage(MessageExchange exchange, NormalizedMessage normalizedMessage, OutputStream out,String file) throws IOException,
                    JBIException {
        DataHandler handler = normalizedMessage.getAttachment(getAttachment());
        // A missing named attachment is tolerated as long as the message carries some other
        // attachment.
        if (handler == null) {
            Set<String> attachNames = normalizedMessage.getAttachmentNames();
            // A null or empty name set leaves no fallback, so the error reports the name that was
            // looked up.
            if (attachNames == null || attachNames.size() <= 0) {
                throw new MessagingException("Could not find attachment: " + getAttachment());
            }
            // With several attachments, which one is taken depends on the set's iteration order.
            handler = normalizedMessage.getAttachment(attachNames.iterator().next());
        }
        InputStream is = handler.getInputStream();
        // Copies the chosen attachment's bytes into out.
        FileUtil.copyInputStream(is, out);
    }

   
}

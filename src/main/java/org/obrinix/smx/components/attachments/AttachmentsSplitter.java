package org.obrinix.smx.components.attachments;

import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.components.util.ComponentSupport;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.servicemix.jbi.util.MessageUtil;

/**
 * <p>
 * A {@link AttachmentsSplitter} is used to split the content and the attachments in separate {@link MessageExchange}.
 * </p>
 * 
 * <p>
 * The messages carrying the attachments will contain the following properties:
 * </p>
 * 
 * <ul>
 * <li>
 * {@link #SPLITTER_COUNT}:
 * the number of message splitted</li>
 * <li>
 * {@link #SPLITTER_INDEX}:
 * the index of the current message.</li>
 * </ul>
 */ 
public class AttachmentsSplitter extends ComponentSupport implements MessageExchangeListener {
    private static final Log log = LogFactory.getLog(AttachmentsSplitter.class);
      
    public static final String SPLITTER_COUNT = "org.apache.servicemix.eip.splitter.count";

    public static final String SPLITTER_INDEX = "org.apache.servicemix.eip.splitter.index";

    public static final String SPLITTER_CORRID = "org.apache.servicemix.eip.splitter.corrid";
    
    /**
     * Only InOnly and RobustInOnly exchanges are accepted; any other pattern is failed. Exchanges
     * already DONE or ERROR, such as the status coming back for parts this component sent, are
     * ignored.
     */
    public void onMessageExchange(MessageExchange exchange) throws MessagingException {
        if (!(exchange instanceof InOnly) && !(exchange instanceof RobustInOnly)) {
            
            fail(exchange, new UnsupportedOperationException("Use an InOnly or RobustInOnly MEP"));
            return;
        } else if (!exchange.getStatus().equals(ExchangeStatus.DONE) && !exchange.getStatus().equals(ExchangeStatus.ERROR)) {
            
            String processCorrelationId = (String) exchange.getProperty("org.apache.servicemix.correlationId");
            // Without a correlation id no part is sent and the source exchange is failed.
            if (processCorrelationId == null) {
                log.warn("Process Correlation ID not present in exchange: " + exchange);                
                fail(exchange, new MessagingException("Process Correlation ID not present in exchange"));
                return;
            }
            
            // Each part gets this component as sender and the source's correlation id so receivers
            // can group the parts. The source is marked done only after every part is sent, so an
            // exception from send leaves it open.
            MessageExchange[] parts = createParts(exchange);
            for (int i = 0; i < parts.length; i++) {
                // Configure exchange:
                // * the sender endpoint is the component endpoint
                // * the correlation id is from the source
                parts[i].setProperty("org.apache.servicemix.senderEndpoint", getService() + ":" + getEndpoint());
                parts[i]
                    .setProperty("org.apache.servicemix.correlationId", processCorrelationId);
                // Send part
                getDeliveryChannel().send(parts[i]);
            }
            
            done(exchange);
        }
    }

    /**
     * Builds 1 + N exchanges for N attachments. Index 0 holds the original content and has no
     * splitter properties. Indexes 1..N hold one attachment each, in the set's iteration order.
     * For example, 3 attachments give 4 parts, each attachment part with SPLITTER_COUNT 4 and
     * SPLITTER_INDEX 1, 2 or 3.
     */
    protected MessageExchange[] createParts(MessageExchange exchange) throws MessagingException {
        NormalizedMessage in = MessageUtil.copyIn(exchange);
        Set<String> attachmentNames=in.getAttachmentNames();
        int numberOfAttachments=attachmentNames.size();
        MessageExchange[] parts = new MessageExchange[1+numberOfAttachments];
        
        parts[0] = createMessageContentPart(exchange.getPattern(), in, in.getContent());
        
        int i=0;
        for (String s : attachmentNames) {
            i++;
            parts[i] = createAttachmentPart(exchange.getPattern(), in, s);
            NormalizedMessage msg = parts[i].getMessage("in");
            msg.setProperty(SPLITTER_COUNT, new Integer(1+numberOfAttachments));
            msg.setProperty(SPLITTER_INDEX, new Integer(i));     
            // SPLITTER_CORRID is the source exchange id, not the process correlation id.
            msg.setProperty(SPLITTER_CORRID, exchange.getExchangeId());
        }
        
        return parts;
    }
    
    /*
     * Creates a new MessageExchangePart with the specified content
     * and the properties of the source message. The part is created
     * using the specified pattern.
     */
    protected MessageExchange createMessageContentPart(URI pattern, NormalizedMessage srcMessage, Source content) throws MessagingException {
        MessageExchange me = getExchangeFactory().createExchange(pattern);
        NormalizedMessage in = me.createMessage();
        in.setContent(content);
        me.setMessage(in, "in");
        Set names = srcMessage.getPropertyNames();
        for (Iterator iter = names.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            in.setProperty(name, srcMessage.getProperty(name));
        }
        
        return me;
    }
    
    /**
     * The content is a placeholder element that only names the attachment. The binary data travels
     * as a real attachment under the same name. The source properties are copied onto the part.
     */
    protected MessageExchange createAttachmentPart(URI pattern, NormalizedMessage srcMessage, String attachmentName) throws MessagingException {
        MessageExchange me = getExchangeFactory().createExchange(pattern);
        NormalizedMessage in = me.createMessage();
        // The name is escaped so quotes, ampersands or angle brackets in it still give well-formed
        // XML.
        in.setContent(new StringSource(new StringBuilder("<obrinix:ATTACHMENT xmlns:obrinix=\"urn:it:eng:obrinix\" name=\"").append(escapeAttributeValue(attachmentName)).append("\"></obrinix:ATTACHMENT>").toString()));
        me.setMessage(in, "in");
        in.addAttachment(attachmentName,srcMessage.getAttachment(attachmentName));
        Set names = srcMessage.getPropertyNames();
        for (Iterator iter = names.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            in.setProperty(name, srcMessage.getProperty(name));
        }
        
        return me;
    }

    // Escapes the characters that are not allowed inside a double-quoted XML attribute value
    private static String escapeAttributeValue(String value) {
        // Null passes through, and StringBuilder.append then writes the text "null".
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}

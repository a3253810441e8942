/*
 * Runs AttachmentsSplitter in the container and checks what reaches the recorder. An InOnly
 * exchange with XML content and two attachments becomes three exchanges: one for the content and
 * one per attachment. Each carries the source's correlation id and the splitter as sender
 * endpoint. An InOut exchange, or one without a correlation id, ends in ERROR and nothing is
 * forwarded.
 */
package org.obrinix.smx.components.attachments;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

public class AttachmentsSplitterTest extends ContainerSupport {

    private static final String CORRELATION_ID = "org.apache.servicemix.correlationId";

    @Before
    public void activateSplitter() throws Exception {
        // The splitter sends its parts on to the recorder service.
        activate("splitter", new AttachmentsSplitter(), "recorder");
    }

    @Test
    public void splitsContentAndEachAttachment() throws Exception {
        // The first attachment name holds an ampersand and a double quote, so the placeholder's
        // name attribute must be escaped for the XML to parse and give the name back.
        MessageExchange source = prepare(client.createInOnlyExchange(), "splitter", "<doc><a>1</a></doc>", "a&\"b.txt", "c.bin");
        source.setProperty(CORRELATION_ID, "process-1");
        client.sendSync(source);
        assertEquals(ExchangeStatus.DONE, source.getStatus());

        List<MessageExchange> parts = recorder.await(3);
        assertEquals(3, parts.size());
        Set<Object> indexes = new HashSet<Object>();
        for (MessageExchange part : parts) {
            assertEquals("process-1", part.getProperty(CORRELATION_ID));
            // The expected value is the service QName's string form followed by ":splitter", the
            // endpoint name.
            assertEquals(new QName(NS, "splitter") + ":splitter", part.getProperty("org.apache.servicemix.senderEndpoint"));
            NormalizedMessage in = part.getMessage("in");
            Object index = in.getProperty(AttachmentsSplitter.SPLITTER_INDEX);
            indexes.add(index);
            // Only the content part carries no index; it must keep the original XML and carry no
            // attachments.
            if (index == null) {
                assertTrue(content(in).contains("<doc><a>1</a></doc>"));
                assertTrue(in.getAttachmentNames().isEmpty());
                continue;
            }
            // A count of 3 covers the content part plus both attachment parts, and each part
            // refers back to the source exchange id.
            assertEquals(3, in.getProperty(AttachmentsSplitter.SPLITTER_COUNT));
            assertEquals(source.getExchangeId(), in.getProperty(AttachmentsSplitter.SPLITTER_CORRID));
            // An attachment part's content is a single placeholder element whose name attribute
            // names the one attachment that travels with it.
            Element placeholder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content(in).getBytes("UTF-8"))).getDocumentElement();
            assertEquals("obrinix:ATTACHMENT", placeholder.getTagName());
            String name = placeholder.getAttribute("name");
            assertEquals(1, in.getAttachmentNames().size());
            // prepare fills each attachment with its own name's bytes, so this checks that the
            // placeholder and its attachment belong together.
            assertArrayEquals(name.getBytes("UTF-8"), AttachmentsUtils.getAttachmentAsByteArray(in.getAttachment(name)));
        }
        // One content part with no index and attachment parts numbered 1 and 2, in whatever order
        // they arrived.
        assertEquals(new HashSet<Object>(Arrays.asList(null, 1, 2)), indexes);
    }

    @Test
    public void inOutIsFailed() throws Exception {
        MessageExchange source = prepare(client.createInOutExchange(), "splitter", "<doc><a>1</a></doc>", "c.bin");
        source.setProperty(CORRELATION_ID, "process-1");
        client.sendSync(source);
        assertEquals(ExchangeStatus.ERROR, source.getStatus());
        // await(0) returns at once without sleeping, so this checks the recorder right after the
        // failed send.
        assertTrue(recorder.await(0).isEmpty());
    }

    @Test
    public void nothingIsSentWithoutACorrelationId() throws Exception {
        MessageExchange source = prepare(client.createInOnlyExchange(), "splitter", "<doc><a>1</a></doc>", "c.bin");
        // A true result means the exchange came back within the 1000 ms timeout instead of
        // hanging.
        assertTrue(client.sendSync(source, 1000));
        assertEquals(ExchangeStatus.ERROR, source.getStatus());
        assertTrue(recorder.await(0).isEmpty());
    }
}

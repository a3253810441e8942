/*
 * Tests MessageContentToAttachments on its own. Base64 elements at any depth become attachments
 * and are removed from the content. Named elements keep their name and content type. Unnamed ones
 * get generated names of the form "attachment" plus digits and type application/octet-stream, and
 * many unnamed elements each get their own name. A configured element name is honoured. Malformed
 * XML ends in a fault on an InOut exchange.
 */
package org.obrinix.smx.components.attachments;

import static org.junit.Assert.*;

import java.util.List;

import javax.jbi.messaging.InOut;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;

import org.junit.Test;

public class MessageContentToAttachmentsTest extends ContainerSupport {

    private NormalizedMessage unpack(MessageContentToAttachments component, String xml) throws Exception {
        // Each test activates "unpack" once; the container is new for every test, so the name does
        // not collide.
        activate("unpack", component, "recorder");
        client.sendSync(prepare(client.createInOnlyExchange(), "unpack", xml));
        List<MessageExchange> received = recorder.await(1);
        assertEquals(1, received.size());
        return received.get(0).getMessage("in");
    }

    @Test
    public void base64ElementsAtAnyDepthBecomeAttachments() throws Exception {
        // One named element at the top and one unnamed element nested in <b><c> cover both depth
        // and the defaults.
        NormalizedMessage out = unpack(new MessageContentToAttachments(),
                "<doc xmlns:obrinix='urn:it:eng:obrinix'><a>1</a>"
                + "<obrinix:BASE64-ATTACHMENT name='hello.txt' content-type='text/plain'>aGVsbG8=</obrinix:BASE64-ATTACHMENT>"
                + "<b><c><obrinix:BASE64-ATTACHMENT>AQID</obrinix:BASE64-ATTACHMENT></c></b></doc>");

        assertEquals(2, out.getAttachmentNames().size());
        // The element's content-type attribute becomes the attachment's content type.
        assertEquals("text/plain", out.getAttachment("hello.txt").getContentType());
        assertArrayEquals("hello".getBytes("UTF-8"), AttachmentsUtils.getAttachmentAsByteArray(out.getAttachment("hello.txt")));
        List<String> names = AttachmentsUtils.getAttachmentNames(out);
        names.remove("hello.txt");
        // Removing hello.txt from the copied list leaves only the name generated for the unnamed
        // element.
        String unnamed = names.get(0);
        assertTrue(unnamed, unnamed.matches("attachment\\d+"));
        assertEquals("application/octet-stream", out.getAttachment(unnamed).getContentType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, AttachmentsUtils.getAttachmentAsByteArray(out.getAttachment(unnamed)));
        String xml = content(out);
        assertFalse(xml, xml.contains("BASE64-ATTACHMENT"));
        // An empty <c/> shows the nested element was removed from its parent, and <a>1</a> shows
        // that other content stays.
        assertTrue(xml, xml.contains("<a>1</a>") && xml.contains("<c/>"));
    }

    @Test
    public void unnamedElementsKeepApart() throws Exception {
        StringBuilder xml = new StringBuilder("<doc xmlns:obrinix='urn:it:eng:obrinix'>");
        // Fifty identical unnamed elements: if generated names repeated, fewer than 50 attachments
        // would remain.
        for (int i = 0; i < 50; i++) {
            xml.append("<obrinix:BASE64-ATTACHMENT>AQID</obrinix:BASE64-ATTACHMENT>");
        }
        NormalizedMessage out = unpack(new MessageContentToAttachments(), xml.append("</doc>").toString());

        assertEquals(50, out.getAttachmentNames().size());
    }

    @Test
    public void configuredElementNameIsHonoured() throws Exception {
        MessageContentToAttachments component = new MessageContentToAttachments();
        component.setBase64attachmentElementName("data");
        // "data" is unprefixed and in no namespace.
        NormalizedMessage out = unpack(component, "<doc><data name='x.bin'>AQID</data></doc>");

        assertArrayEquals(new byte[] { 1, 2, 3 }, AttachmentsUtils.getAttachmentAsByteArray(out.getAttachment("x.bin")));
        // No "data" may remain in the content, so the element was removed after it became an
        // attachment.
        assertFalse(content(out).contains("data"));
    }

    @Test
    public void malformedXmlEndsInAFault() throws Exception {
        // No destination is set; the test looks only at the reply on this InOut exchange.
        activate("unpack", new MessageContentToAttachments(), null);
        // The <a> element is never closed, so parsing fails.
        InOut exchange = prepare(client.createInOutExchange(), "unpack", "<doc><a></doc>");
        client.sendSync(exchange);
        assertNotNull(exchange.getFault());
        // The failure comes back as a fault, with no out message alongside it.
        assertNull(exchange.getOutMessage());
    }
}

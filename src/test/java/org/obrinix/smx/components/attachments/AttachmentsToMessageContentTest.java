/*
 * Round-trips attachments through the container. AttachmentsToMessageContent packs two attachments
 * into base64 child elements of the root. MessageContentToAttachments then turns that XML back
 * into attachments with the original bytes. The round trip runs once with the default element name
 * and once with a custom unprefixed name.
 */
package org.obrinix.smx.components.attachments;

import static org.junit.Assert.*;

import java.util.List;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class AttachmentsToMessageContentTest extends ContainerSupport {

    /** Packs two attachments into <doc><a>1</a></doc>, checks the XML, then unpacks it again. */
    private void roundtrip(String elementName, String qualifiedName) throws Exception {
        AttachmentsToMessageContent pack = new AttachmentsToMessageContent();
        MessageContentToAttachments unpack = new MessageContentToAttachments();
        // Both components get the same name so that unpack recognises what pack wrote; the null
        // case expects the default obrinix:BASE64-ATTACHMENT.
        pack.setBase64attachmentElementName(elementName);
        unpack.setBase64attachmentElementName(elementName);
        activate("pack", pack, "recorder");
        activate("unpack", unpack, "recorder");

        MessageExchange source = prepare(client.createInOnlyExchange(), "pack", "<doc><a>1</a></doc>", "a.txt", "b.bin");
        // A property on the in message is checked to survive packing.
        source.getMessage("in").setProperty("kept", "yes");
        client.sendSync(source);
        NormalizedMessage packed = recorder.await(1).get(0).getMessage("in");
        assertEquals("yes", packed.getProperty("kept"));
        // After packing, the attachments live only in the XML content.
        assertTrue(packed.getAttachmentNames().isEmpty());
        String xml = content(packed);
        Document document = DocumentHelper.parseText(xml);
        List<Element> added = document.getRootElement().elements();
        // Expects the original <a> plus one element per attachment; the XML is the failure message
        // so a mismatch shows what was produced.
        assertEquals(xml, 3, added.size());
        // subList(1, 3) skips the original <a>, so the attachment elements are expected after the
        // existing children.
        for (Element element : added.subList(1, 3)) {
            assertEquals(qualifiedName, element.getQualifiedName());
            assertEquals("text/plain", element.attributeValue("content-type"));
            // Each attachment holds its own name's bytes, so the decoded text must equal the
            // element's name attribute.
            assertEquals(element.attributeValue("name"), new String(Base64.decodeBase64(element.getText()), "UTF-8"));
        }

        // The packed XML is sent with no attachments; unpack alone has to recreate them.
        client.sendSync(prepare(client.createInOnlyExchange(), "unpack", xml));
        // The recorder keeps both exchanges, so index 1 is the unpacked one and index 0 the packed
        // one.
        NormalizedMessage unpacked = recorder.await(2).get(1).getMessage("in");
        assertEquals(2, unpacked.getAttachmentNames().size());
        for (String name : new String[] { "a.txt", "b.bin" }) {
            assertArrayEquals(name.getBytes("UTF-8"), AttachmentsUtils.getAttachmentAsByteArray(unpacked.getAttachment(name)));
        }
    }

    @Test
    public void defaultElementsGoBackToTheSameAttachments() throws Exception {
        roundtrip(null, "obrinix:BASE64-ATTACHMENT");
    }

    @Test
    public void unprefixedElementsGoBackToTheSameAttachments() throws Exception {
        roundtrip("data", "data");
    }
}

/*
 * Reverses AttachmentsToMessageContent: it finds every element with the configured name anywhere
 * in the XML content, decodes its base64 text into an attachment on the output message, removes
 * those elements and sets the remaining document as the output content. The element name comes
 * from the base class and is set in its start(). Attachment names and content types come from the
 * name and content-type attributes, with generated fallbacks when they are missing. Any failure is
 * turned into a fault on the exchange.
 */
package org.obrinix.smx.components.attachments;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.jbi.FaultException;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.servicemix.jbi.util.ByteArrayDataSource;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;

public class MessageContentToAttachments extends AttachmentTransformComponentSupport  implements MessageExchangeListener {
    private static final Log log = LogFactory.getLog(MessageContentToAttachments.class);
   
    /**
     * Transform extracting base64 data from the base64 attachment elements
     * (obrinix:BASE64-ATTACHMENT by default)
     * @see
     * org.apache.servicemix.components.util.TransformComponentSupport
     * #transform(javax.jbi.messaging.MessageExchange,
     * javax.jbi.messaging.NormalizedMessage,
     * javax.jbi.messaging.NormalizedMessage)
     */
    protected boolean transform(MessageExchange exchange, NormalizedMessage in, NormalizedMessage out) throws Exception {
        SourceTransformer sourceTransformer = new SourceTransformer();
        try {
            log.debug("MessageContentToAttachment-> start");
            log.debug("MessageContentToAttachment-> getting input message content");
            // The content is turned into a string first and then parsed with dom4j, so the whole
            // message is held in memory twice.
            String xmlInput =sourceTransformer.contentToString(in);
            log.debug("MessageContentToAttachment->" + xmlInput);
            log.debug("MessageContentToAttachment->Parsing input xml");
            // external entities are not resolved
            SAXReader xmlReader = new SAXReader();
            // These features are set before read is called so that entities declared to point at
            // external resources are not loaded while the content is parsed.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document inputDocument = xmlReader.read(new StringReader(xmlInput));
            log.debug("MessageContentToAttachment->Parsing OK");
            log.debug("MessageContentToAttachment-> Evaluating attachment nodes ["+this.getBase64attachmentElementName()+"]");
            // Matches the configured element at any depth. The obrinix prefix is bound to
            // urn:it:eng:obrinix so that the default name resolves.
            XPath xPathExpression = new DefaultXPath("//" + this.getBase64attachmentElementName());
            Map<String, String> namespaceURI=new HashMap<String, String>();
            namespaceURI.put("obrinix","urn:it:eng:obrinix");
            xPathExpression.setNamespaceURIs(namespaceURI);

            // Matches come back in document order; an element nested inside another matching
            // element is selected as well.
            List<Node> attachmentNodes=xPathExpression.selectNodes(inputDocument);
            log.debug("MessageContentToAttachment-> Founded ["+attachmentNodes.size()+ "] attachments nodes");
            String name = null;
            String contentType = null;
            byte[] decodedBytes=null;
            String base64Text = null;
            long generatedMillis = 0;
            for (Node n : attachmentNodes) {
                // A missing name becomes "attachment" followed by the current time in
                // milliseconds, or one more than the last generated value, so that unnamed elements
                // read in the same millisecond keep apart. A missing content type becomes
                // application/octet-stream.
                name = n.valueOf("@name");
                contentType = n.valueOf("@content-type");
                if (name == null || name.length() == 0) {
                    log.info(" Attribute name not found setting ");
                    // The counter starts at 0, so the first unnamed element takes the current
                    // time; if two unnamed elements are read at time 1000, the second gets
                    // max(1000, 1001), giving attachment1000 and attachment1001.
                    generatedMillis = Math.max(System.currentTimeMillis(), generatedMillis + 1);
                    name = new StringBuilder("attachment").append(generatedMillis).toString();
                }
                if (contentType == null || contentType.length() == 0) {
                    log.info(" Attribute content-type not found setting ");
                    contentType = "application/octet-stream";
                }

                // The text is turned into UTF-8 bytes and decoded; the data source is tagged with
                // the content type found above.
                base64Text = n.getText();
                DataHandler dh = new DataHandler(new ByteArrayDataSource( Base64.decodeBase64(base64Text.getBytes("UTF-8")),contentType));
                out.addAttachment(name,dh);
            }
            // The elements are removed only after every one of them has been decoded and added as
            // an attachment.
            for (Node n : attachmentNodes) {
                log.debug("Removing base64 attachment Node");
                n.detach();
            }
            // The output attachments are only those decoded here, because the base class does not
            // copy the input attachments.
            out.setContent(new StringSource(inputDocument.asXML()));
            log.debug("MessageContentToAttachment-> end");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception AttachmentsToMessageContent");
            log.error(e);
            // The fault carries fixed error text and, under org.apache.servicemix.xml, the
            // original input content, and is thrown inside a FaultException.
            Fault fault = exchange.createFault();
            fault.setContent(new StringSource("<ERROR>AttachmentsToMessageContent produced a null message</ERROR>"));
            fault.setProperty("org.apache.servicemix.xml", in.getContent());
            throw new FaultException("AttachmentsToMessageContent Failed ", exchange, fault);
        }

    }

}

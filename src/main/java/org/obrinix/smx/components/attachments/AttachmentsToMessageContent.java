/*
 * Moves every attachment of the input message into its XML content: each attachment is read in
 * full, base64 encoded and appended as a new child of the root element, and the resulting document
 * becomes the output content. The element name comes from the base class, whose start() must have
 * run so that the name is set. Since the base class turns off attachment copying, the output
 * carries the data only inside its content. Any failure is turned into a fault on the exchange.
 */
package org.obrinix.smx.components.attachments;

import java.io.ByteArrayOutputStream;
import java.util.Set;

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
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;

public class AttachmentsToMessageContent extends AttachmentTransformComponentSupport  implements MessageExchangeListener {
    private static final Log log = LogFactory.getLog(AttachmentsToMessageContent.class);
    
           
    /**
     * Transform inserting base64 encoded attachment into xml
     * @see
     * org.apache.servicemix.components.util.TransformComponentSupport
     * #transform(javax.jbi.messaging.MessageExchange,
     * javax.jbi.messaging.NormalizedMessage,
     * javax.jbi.messaging.NormalizedMessage)
     */
    protected boolean transform(MessageExchange exchange, NormalizedMessage in, NormalizedMessage out) throws Exception {
        SourceTransformer sourceTransformer = new SourceTransformer();
        try {
            log.debug("AttachmentsToMessageContent");
            DOMReader xmlReader=new DOMReader();
            // The content is parsed into a W3C DOM and then wrapped as a dom4j document, so that
            // new elements can be added with the dom4j API; the whole document is held in memory.
            Document inputAsDOM=sourceTransformer.toDOMDocument( in);                                            
            org.dom4j.Document inputDocument=xmlReader.read(inputAsDOM); 
            Element rootElement = inputDocument.getRootElement();
                       
            Set<String> attachmentNames=in.getAttachmentNames();
            DataHandler dh=null;
            String base64String=null;
            ByteArrayOutputStream byteArrayOutputStream=null;
            // Elements are appended after the existing children of the root, in the iteration
            // order of the attachment name set. With no attachments, the output is the input
            // content serialized again.
            for (String s : attachmentNames) {
                dh=in.getAttachment(s);
                String contentType = dh.getContentType();
                // A new stream for each attachment keeps the bytes of one attachment out of the
                // next; every 3 input bytes become 4 base64 characters, so a 6 byte attachment
                // yields 8 characters.
                byteArrayOutputStream=new ByteArrayOutputStream();
                dh.writeTo(byteArrayOutputStream);
               
                byte[] buff = byteArrayOutputStream.toByteArray();
                base64String= new String(new Base64().encode(buff));
                // The element name comes from the configured property. A prefixed name, such as the
                // default, is put in the obrinix namespace, which is declared on each added element.
                String elementName = this.getBase64attachmentElementName();
                (elementName.indexOf(':') > 0 ? rootElement.addElement(elementName, "urn:it:eng:obrinix") : rootElement.addElement(elementName))
                        .addAttribute("name", s)
                        .addAttribute("content-type",contentType)
                        .addText(base64String)
                        .addNamespace("obrinix","urn:it:eng:obrinix");
            }
            // The element name is set in start(); if it is still null, the indexOf call above
            // throws and the message ends in the fault below.
            out.setContent(new StringSource(inputDocument.asXML()));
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

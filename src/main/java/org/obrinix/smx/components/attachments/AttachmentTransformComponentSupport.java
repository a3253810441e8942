package org.obrinix.smx.components.attachments;

import javax.jbi.JBIException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.servicemix.components.util.TransformComponentSupport;

public abstract class AttachmentTransformComponentSupport extends TransformComponentSupport {
    private static final Log log = LogFactory.getLog(AttachmentsToMessageContent.class);
    private String base64attachmentElementName = null;


    public String getBase64attachmentElementName() {
        return this.base64attachmentElementName;
    }

    public void setBase64attachmentElementName(String base64attachmentElementName) {
        this.base64attachmentElementName = base64attachmentElementName;
    }

    /**
     * Output keeps the input properties but not its attachments, so each subclass decides which
     * attachments the output carries. A null or blank element name falls back to
     * obrinix:BASE64-ATTACHMENT before any message is handled.
     */
    public void start() throws JBIException {
        this.setCopyProperties(true);
        this.setCopyAttachments(false);
        if (this.base64attachmentElementName == null || this.base64attachmentElementName.trim().length() <= 0) {
            this.base64attachmentElementName = "obrinix:BASE64-ATTACHMENT";
            log.info("base64attachmentElementName property not specified set to BASE64-ATTACHMENT ");
        }
    }
}

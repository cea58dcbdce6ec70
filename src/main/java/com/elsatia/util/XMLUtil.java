package com.elsatia.util;

import javax.xml.validation.Schema;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML helpers, with a JVM-wide validation level for written XML.
 */
public final class XMLUtil {

    /** Validation type that turns the basic validation off. */
    private static final String VALIDATION_NONE = "none";

    private static final Schema BASIC_SCHEMA = new BasicSchema();

    // one of "extended", "legacy" or "none"
    private static volatile String _xmlValidationType = "extended";

    private XMLUtil() {
    }

    /**
     * Sets the JVM-wide XML validation type: {@code extended}, {@code legacy} or {@code none}. With {@code none},
     * {@link #basicSchema(Schema)} adds no validation.
     *
     * @param xmlValidationType the validation type
     */
    public static void setXmlValidationType(String xmlValidationType) {
        _xmlValidationType = xmlValidationType;
    }

    /**
     * Returns the schema to validate written XML with. A given schema is returned as it is. Without one, a basic
     * schema is returned that accepts any document whose text, attribute values and names hold only characters
     * allowed by XML 1.0, unless the validation type is {@code none}, which keeps the null.
     *
     * @param schema the schema already in use, or null
     * @return the schema to use, or null for no validation
     */
    public static Schema basicSchema(Schema schema) {
        if ((schema != null) || VALIDATION_NONE.equalsIgnoreCase(_xmlValidationType)) {
            return schema;
        }
        return BASIC_SCHEMA;
    }

    // whether the character is allowed by the XML 1.0 Char production (surrogates are checked in pairs)
    private static boolean isXmlChar(char c) {
        return (c == 0x9) || (c == 0xA) || (c == 0xD) || ((c >= 0x20) && (c <= 0xFFFD));
    }

    private static final class BasicSchema extends Schema {

        @Override
        public Validator newValidator() {
            // the marshaller that takes this schema validates through newValidatorHandler alone
            throw new UnsupportedOperationException();
        }

        @Override
        public ValidatorHandler newValidatorHandler() {
            return new BasicValidatorHandler();
        }
    }

    // checks the characters of each event and passes the events on to the content handler, if any
    private static final class BasicValidatorHandler extends ValidatorHandler {

        private ContentHandler _contentHandler;
        private ErrorHandler _errorHandler;
        private LSResourceResolver _resourceResolver;
        private Locator _locator;

        private void check(char[] ch, int start, int length, String what) throws SAXException {
            int end = start + length;
            for (int i = start; i < end; i++) {
                char c = ch[i];
                if (Character.isHighSurrogate(c) && (i + 1 < end) && Character.isLowSurrogate(ch[i + 1])) {
                    i++;
                } else if (!isXmlChar(c) || Character.isSurrogate(c)) {
                    SAXParseException e = new SAXParseException(String.format(
                            "Invalid XML character (Unicode: 0x%X) in %s", (int) c, what), _locator);
                    if (_errorHandler == null) {
                        throw e;
                    }
                    _errorHandler.error(e);
                    return;
                }
            }
        }

        private void check(String s, String what) throws SAXException {
            if (s != null) {
                check(s.toCharArray(), 0, s.length(), what);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            _locator = locator;
            if (_contentHandler != null) {
                _contentHandler.setDocumentLocator(locator);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.startDocument();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.endDocument();
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.startPrefixMapping(prefix, uri);
            }
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.endPrefixMapping(prefix);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            check(qName, "element name");
            for (int i = 0; i < atts.getLength(); i++) {
                check(atts.getQName(i), "attribute name");
                check(atts.getValue(i), "attribute value");
            }
            if (_contentHandler != null) {
                _contentHandler.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.endElement(uri, localName, qName);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            check(ch, start, length, "element content");
            if (_contentHandler != null) {
                _contentHandler.characters(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.ignorableWhitespace(ch, start, length);
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            check(data, "processing instruction");
            if (_contentHandler != null) {
                _contentHandler.processingInstruction(target, data);
            }
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            if (_contentHandler != null) {
                _contentHandler.skippedEntity(name);
            }
        }

        @Override
        public void setContentHandler(ContentHandler receiver) {
            _contentHandler = receiver;
        }

        @Override
        public ContentHandler getContentHandler() {
            return _contentHandler;
        }

        @Override
        public void setErrorHandler(ErrorHandler errorHandler) {
            _errorHandler = errorHandler;
        }

        @Override
        public ErrorHandler getErrorHandler() {
            return _errorHandler;
        }

        @Override
        public void setResourceResolver(LSResourceResolver resourceResolver) {
            _resourceResolver = resourceResolver;
        }

        @Override
        public LSResourceResolver getResourceResolver() {
            return _resourceResolver;
        }

        @Override
        public TypeInfoProvider getTypeInfoProvider() {
            // no type information: the basic schema declares no types
            return null;
        }
    }
}

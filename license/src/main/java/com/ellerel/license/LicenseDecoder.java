package com.ellerel.license;

import com.ellerel.license.exception.LicenseException;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a license xml into a map of the root element's children: nested elements become maps,
 * repeated ones lists and text strings. A "data" element is the private block, encrypted for the
 * key that DecodeConfig names; without a complete key it is refused.
 */
public class LicenseDecoder {
    private static final Logger log = LoggerFactory.getLogger(LicenseDecoder.class);
    private static final String PRIVATE_DATA = "data";
    private final boolean validKey;

    /**
     * Never throws: missing or unreadable key parts only leave the private block unreadable.
     */
    public LicenseDecoder(DecodeConfig config) {
        this.validKey = config != null && Stream.of(config.getPrivateExponent(), config.getPrimeP(),
                config.getPrimeQ(), config.getPrimeExponentP(), config.getPrimeExponentQ(),
                config.getCrtCoefficient()).allMatch(LicenseDecoder::isKeyPart);
        if (!validKey) {
            log.warn("License decoder key missing or invalid - only a DEMO license can be read");
        }
    }

    private static boolean isKeyPart(String part) {
        try {
            return part != null && new BigInteger(part.trim()).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns a mutable map.
     */
    public Map<String, Object> decode(String xml) {
        Map<String, Object> data = readChildren(parse(xml));
        if (data.containsKey(PRIVATE_DATA)) {
            if (!validKey) {
                log.error("License decoder key missing or invalid");
                throw new LicenseException("License decoder key missing or invalid");
            }
            // The encoding of the private block is not part of this library.
            throw new LicenseException("License private data cannot be decoded");
        }
        return data;
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            log.error("Invalid license xml: {}", e.getMessage());
            throw new LicenseException("Invalid license xml", e);
        }
    }

    /**
     * Text of an element that has child elements is ignored, and whitespace-only text reads as "".
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readChildren(Element element) {
        Map<String, Object> items = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            Object value = hasChildElements(child) ? readChildren(child) : child.getTextContent();
            if (value instanceof String && ((String) value).isBlank()) {
                value = "";
            }
            Object old = items.get(child.getTagName());
            if (old == null) {
                items.put(child.getTagName(), value);
            } else if (old instanceof List) {
                ((List<Object>) old).add(value);
            } else {
                items.put(child.getTagName(), new ArrayList<>(List.of(old, value)));
            }
        }
        return items;
    }

    private static boolean hasChildElements(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}

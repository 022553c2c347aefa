/*
 * Stub: a small replacement for the MX framework's XML library, written from this project's calls
 * (see README). A parsed provisioning document, the text builders for one, and the DOM lookups
 * that XmlHelper, XmlDocumentQuery and XmlUtils share.
 */
package com.zalvidor.emdk.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XmlDocument {
    final Document doc;

    public XmlDocument(String xml) {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a well-formed XML document: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return text(doc);
    }

    static String text(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy to change, so that the document that a caller holds stays as it is. */
    XmlDocument copy() {
        return new XmlDocument(toString());
    }

    Element root() {
        return doc.getDocumentElement();
    }

    static boolean isCharacteristic(Node node) {
        return node instanceof Element
                && (node.getNodeName().equals("characteristic") || node.getNodeName().equals("characteristic-error"));
    }

    /** The first characteristic (or characteristic-error) of the given type, root included. */
    Element characteristic(String type) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (isCharacteristic(element) && element.getAttribute("type").equals(type)) {
                return element;
            }
        }
        return null;
    }

    /** The first element with one of the names and the given name attribute, at any depth. */
    static Element descendant(Element scope, String parmName, String... tags) {
        NodeList all = scope.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            for (String tag : tags) {
                if (element.getNodeName().equals(tag) && element.getAttribute("name").equals(parmName)) {
                    return element;
                }
            }
        }
        return null;
    }

    /** The child elements of a parent: characteristics when tag is null, else those named tag. */
    static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        if (parent == null) {
            return found;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (tag == null ? isCharacteristic(node) : node.getNodeName().equals(tag)) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /** The outermost characteristics: those under a wap-provisioningdoc root, or the root itself. */
    List<Element> outermost() {
        List<Element> found = new ArrayList<>();
        if (isCharacteristic(root())) {
            found.add(root());
        } else {
            found.addAll(children(root(), null));
        }
        return found;
    }

    static String[] attributes(List<Element> elements, String attribute) {
        String[] values = new String[elements.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = elements.get(i).getAttribute(attribute);
        }
        return values;
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String getHeader() {
        return "<wap-provisioningdoc>";
    }

    public static String startDocument() {
        return getHeader();
    }

    public static String beginDocument() {
        return getHeader();
    }

    public static String xmlHeader() {
        return getHeader();
    }

    public static String getFooter() {
        return "</wap-provisioningdoc>";
    }

    public static String endDocument() {
        return getFooter();
    }

    public static String xmlFooter() {
        return getFooter();
    }

    public static String startTag(String type) {
        return "<characteristic type=\"" + escape(type) + "\">";
    }

    public static String openTag(String type) {
        return startTag(type);
    }

    public static String beginCharacteristic(String type) {
        return startTag(type);
    }

    public static String endTag() {
        return "</characteristic>";
    }

    public static String closeTag() {
        return endTag();
    }

    public static String endCharacteristic() {
        return endTag();
    }

    public static String valueTag(String name, String value) {
        return "<parm name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
    }

    public static String param(String name, String value) {
        return valueTag(name, value);
    }

    public static String parmQuery(String name) {
        return "<parm-query name=\"" + escape(name) + "\"/>";
    }

    public static String wrapElement(String type) {
        return "<characteristic type=\"" + escape(type) + "\"/>";
    }

    public static String elementWithText(String type, String text) {
        return startTag(type) + escape(text) + endTag();
    }
}

/*
 * Stub: a small replacement for the MX framework's XML library, written from this project's calls
 * (see README). Each operation is written here once; XmlDocumentQuery and XmlUtils call these.
 */
package com.zalvidor.emdk.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class XmlHelper {

    /** Characteristic type becomes a characteristic-error with desc, or one is added under the root. */
    public static XmlDocument addCharacteristicError(XmlDocument doc, String type, String desc) {
        XmlDocument result = doc.copy();
        Element element = result.characteristic(type);
        if (element == null) {
            element = result.doc.createElement("characteristic-error");
            element.setAttribute("type", type);
            result.root().appendChild(element);
        } else {
            element = (Element) result.doc.renameNode(element, null, "characteristic-error");
        }
        element.setAttribute("desc", desc);
        return result;
    }

    public static String buildCharacteristicError(XmlDocument doc, String type, String desc) {
        return addCharacteristicError(doc, type, desc).toString();
    }

    /**
     * The first parm or parm-query named name inside characteristic type (anywhere when type is
     * null) becomes a parm-error; with none, a parm-error is appended to that characteristic (the
     * first outermost one when type is null).
     */
    public static String addParmError(XmlDocument doc, String type, String name, String value, String desc) {
        XmlDocument result = doc.copy();
        Element scope = type == null ? result.root() : result.characteristic(type);
        if (scope == null) {
            scope = result.root();
        }
        Element parm = XmlDocument.descendant(scope, name, "parm", "parm-query");
        if (parm == null) {
            if (type == null && !result.outermost().isEmpty()) {
                scope = result.outermost().get(0);
            }
            parm = result.doc.createElement("parm-error");
            parm.setAttribute("name", name);
            scope.appendChild(parm);
        } else {
            parm = (Element) result.doc.renameNode(parm, null, "parm-error");
        }
        if (value == null) {
            parm.removeAttribute("value");
        } else {
            parm.setAttribute("value", value);
        }
        parm.setAttribute("desc", desc);
        return result.toString();
    }

    public static XmlDocument setCharacteristicVersion(XmlDocument doc, String type, String version) {
        XmlDocument result = doc.copy();
        Element element = result.characteristic(type);
        if (element != null) {
            element.setAttribute("version", version);
        }
        return result;
    }

    public static boolean isEmptyCharacteristic(XmlDocument doc, String type) {
        Element element = doc.characteristic(type);
        return element != null && element.getElementsByTagName("*").getLength() == 0;
    }

    public static String[] getCharacteristicTypes(XmlDocument doc) {
        return XmlDocument.attributes(doc.outermost(), "type");
    }

    public static String[] getRootCharacteristicTypes(XmlDocument doc) {
        return getCharacteristicTypes(doc);
    }

    public static XmlDocument[] getChildCharacteristics(XmlDocument doc, String type) {
        List<Element> children = XmlDocument.children(doc.characteristic(type), null);
        XmlDocument[] documents = new XmlDocument[children.size()];
        for (int i = 0; i < documents.length; i++) {
            documents[i] = new XmlDocument(XmlDocument.text(children.get(i)));
        }
        return documents;
    }

    public static String getParmValue(XmlDocument doc, String name) {
        Element parm = XmlDocument.descendant(doc.root(), name, "parm");
        return parm == null ? null : parm.getAttribute("value");
    }

    public static String[] getParmNames(XmlDocument doc, String type) {
        return XmlDocument.attributes(XmlDocument.children(doc.characteristic(type), "parm"), "name");
    }

    public static String[] getParmQueries(XmlDocument doc, String type) {
        return XmlDocument.attributes(XmlDocument.children(doc.characteristic(type), "parm-query"), "name");
    }

    /** For each name, the first parm-query with it becomes a parm with the value at that index. */
    public static String buildParmQueryResponse(XmlDocument doc, String[] names, String[] values) {
        XmlDocument result = doc.copy();
        for (int i = 0; i < names.length; i++) {
            Element query = XmlDocument.descendant(result.root(), names[i], "parm-query");
            if (query != null) {
                String value = values[Math.min(i, values.length - 1)];
                Element parm = (Element) result.doc.renameNode(query, null, "parm");
                parm.setAttribute("value", value == null ? "" : value);
            }
        }
        return result.toString();
    }

    /** The desc of the first characteristic-error or parm-error; null when there is none. */
    public static String getError(XmlDocument doc) {
        NodeList all = doc.doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.getNodeName().equals("characteristic-error") || element.getNodeName().equals("parm-error")) {
                return element.getAttribute("desc");
            }
        }
        return null;
    }

    public static XmlDocument mergeDocuments(XmlDocument[] docs) {
        XmlDocument merged = new XmlDocument(XmlDocument.getHeader() + XmlDocument.getFooter());
        for (XmlDocument doc : docs) {
            for (Element element : doc.outermost()) {
                merged.root().appendChild(merged.doc.importNode(element, true));
            }
        }
        return merged;
    }

    public static void saveToFile(String path, XmlDocument doc) {
        try {
            write(path, doc);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(String path, XmlDocument doc) throws IOException {
        Files.write(Paths.get(path), doc.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}

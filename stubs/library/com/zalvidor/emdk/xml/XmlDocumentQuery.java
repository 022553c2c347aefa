/*
 * Stub: a small replacement for the MX framework's XML library, written from this project's calls
 * (see README). The names that the DSD 4.4 classes use; an operation that XmlHelper also holds is
 * handed to it.
 */
package com.zalvidor.emdk.xml;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

public class XmlDocumentQuery {

    /** The parm-error of XmlHelper.addParmError, on a document given as text. */
    public static String addParmError(String doc, String type, String name, String value, String desc) {
        return XmlHelper.addParmError(new XmlDocument(doc), type, name, value, desc);
    }

    /** The first parm or parm-query named name anywhere becomes a parm-error without a value. */
    public static String addParmError(XmlDocument doc, String name, String desc) {
        return XmlHelper.addParmError(doc, null, name, null, desc);
    }

    public static XmlDocument setVersion(XmlDocument doc, String type, String version) {
        return XmlHelper.setCharacteristicVersion(doc, type, version);
    }

    public static String[] getNames(XmlDocument doc) {
        return XmlHelper.getCharacteristicTypes(doc);
    }

    public static String[] getChildElementNames(XmlDocument doc) {
        return XmlDocument.attributes(XmlDocument.children(doc.root(), null), "type");
    }

    public static XmlDocument[] getChildElements(XmlDocument doc, String type) {
        return XmlHelper.getChildCharacteristics(doc, type);
    }

    public static String getChildValue(XmlDocument doc, String name) {
        return XmlHelper.getParmValue(doc, name);
    }

    public static String[] listChildNames(XmlDocument doc, String type) {
        return XmlHelper.getParmNames(doc, type);
    }

    public static String replaceValuesInDocument(XmlDocument doc, String[] names, String[] values) {
        return XmlHelper.buildParmQueryResponse(doc, names, values);
    }

    public static String replaceValues(XmlDocument doc, String[] names, String[] values) {
        return XmlHelper.buildParmQueryResponse(doc, names, values);
    }

    /** Characteristic type of doc is replaced by characteristic type of the replacement. */
    public static XmlDocument replaceElementWith(XmlDocument doc, String type, XmlDocument replacement) {
        XmlDocument result = doc.copy();
        Element target = result.characteristic(type);
        Element source = replacement.characteristic(type);
        if (target != null && source != null) {
            target.getParentNode().replaceChild(result.doc.importNode(source, true), target);
        }
        return result;
    }

    public static XmlDocument replaceElementWith(XmlDocument doc, String type, String replacement) {
        return replaceElementWith(doc, type, new XmlDocument(replacement));
    }

    public static String getElementValue(XmlDocument doc, String type) {
        Element element = doc.characteristic(type);
        return element == null ? null : XmlDocument.text(element);
    }

    /** The text as a document when it is well-formed XML; null otherwise. */
    public static String getElementBody(String text) {
        try {
            return new XmlDocument(text).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * In characteristic type of characteristicText, each listed parm gets the Base64 of its value
     * encrypted with the key; that characteristic is put in place of type in templateDoc.
     */
    public static String encryptElement(String type, String characteristicText, List<String> parmNames,
                                        PublicKey key, String templateDoc) throws Exception {
        XmlDocument characteristic = new XmlDocument(characteristicText);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        for (String name : parmNames) {
            Element parm = XmlDocument.descendant(characteristic.characteristic(type), name, "parm");
            if (parm != null) {
                byte[] encrypted = cipher.doFinal(parm.getAttribute("value").getBytes(StandardCharsets.UTF_8));
                parm.setAttribute("value", Base64.getEncoder().encodeToString(encrypted));
            }
        }
        return replaceElementWith(new XmlDocument(templateDoc), type, characteristic).toString();
    }

    public static XmlDocument readDocument(String path) {
        try {
            return new XmlDocument(XmlHelper.readText(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the file at path; null when it can't be read. */
    public static String readText(String path) {
        try {
            return XmlHelper.readText(path);
        } catch (Exception e) {
            return null;
        }
    }
}

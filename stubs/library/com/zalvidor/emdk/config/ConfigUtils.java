/*
 * Stub: a small replacement for the MX framework's config library, written from this project's
 * calls (see README).
 */
package com.zalvidor.emdk.config;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlDocumentQuery;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigUtils {

    /** The version attribute of characteristic type; null when it or its version is missing. */
    public static String getFeatureVersion(XmlDocument doc, String type) {
        String text = XmlDocumentQuery.getElementValue(doc, type);
        if (text == null) {
            return null;
        }
        try {
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getDocumentElement();
            return element.hasAttribute("version") ? element.getAttribute("version") : null;
        } catch (Exception e) {
            return null;
        }
    }
}

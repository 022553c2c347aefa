/*
 * Stub: a small replacement for the MX framework's XML library, written from this project's calls
 * (see README). The names that the DSD 4.2 classes use; each calls XmlHelper.
 */
package com.zalvidor.emdk.xml;

import java.io.IOException;

public class XmlUtils {

    public static XmlDocument addCharacteristicError(XmlDocument doc, String type, String desc) {
        return XmlHelper.addCharacteristicError(doc, type, desc);
    }

    public static String addParmError(XmlDocument doc, String type, String name, String value, String desc) {
        return XmlHelper.addParmError(doc, type, name, value, desc);
    }

    public static String[] getParmQueries(XmlDocument doc, String type) {
        return XmlHelper.getParmQueries(doc, type);
    }

    public static String answerParmQueries(XmlDocument doc, String[] names, String[] values) {
        return XmlHelper.buildParmQueryResponse(doc, names, values);
    }

    public static XmlDocument fillParmQueries(XmlDocument doc, String[] names, String[] values) {
        return new XmlDocument(XmlHelper.buildParmQueryResponse(doc, names, values));
    }

    public static void writeToFile(String path, XmlDocument doc) throws IOException {
        XmlHelper.write(path, doc);
    }

    public static XmlDocument readFromFile(String path) throws IOException {
        return new XmlDocument(XmlHelper.readText(path));
    }
}

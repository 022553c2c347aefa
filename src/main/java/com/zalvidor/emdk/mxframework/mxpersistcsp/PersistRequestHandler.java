/*
 * Validates and carries out PersistMgr requests sent through the framework stub. A request passes
 * a caller check and a DSD version check, is stamped with version 4.4, and is then routed by its
 * PersistMgr content: an empty PersistMgr lists stored XMLs, a request with no PersistAction
 * answers parm queries on a named entry, and PersistAction 1 to 4 adds, removes, enables or
 * disables an entry through service.helper. A failed check returns an error document at once,
 * built with a characteristic error and usually a parm error. Responses that reach the end are
 * recorded in service.pending, and invoke also records whatever it returns.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.util.Log;

import com.zalvidor.emdk.mxframework.MxFrameworkStub;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlDocumentQuery;
import com.zalvidor.emdk.xml.XmlHelper;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares state with the owning service through the service field: the pending response, the
 * enabled flag, frameworkService and the helper that holds stored entries.
 */
class PersistRequestHandler extends MxFrameworkStub {
    final MxPersistCSPService service;

    PersistRequestHandler(MxPersistCSPService p_service) {
        service = p_service;
    }

    /**
     * With an empty map, ReapplyByPersistMgr is blank and ErrorInResults is 0. A PersistAction 1
     * request arriving here is therefore always added, and with ProfileMethod 3 the request itself
     * is what gets persisted.
     */
    @Override
    public String invoke(String sRequest) {
        Log.i("MxPersistCSPService", "processXML: received Mx framework request: sRequest=" + sRequest);
        // The response is stored in service.pending here too, so early error returns from
        // invokeWithParams, which do not set it themselves, still become the last recorded
        // response.
        return service.pending = invokeWithParams(sRequest, new HashMap<>());
    }

    @Override
    public String invokeWithParams(String sRequest, Map paramsMap) {
        // Starts as the raw request text, and one path returns it untouched: an empty inner
        // PersistMgr that names a Version child.
        String sReturnXML = sRequest;

        try {
            Log.i("MxPersistCSPService", "processXmlRequest: " + paramsMap);
            // A value of "1", in any case, turns a PersistAction 1 request into a no-op instead of
            // an add.
            String sReapplyByPersistMgr = "";
            if (paramsMap.containsKey("ReapplyByPersistMgr")) {
                sReapplyByPersistMgr = paramsMap.get("ReapplyByPersistMgr").toString();
            }
            // A non-numeric value makes parseInt throw, and the outer catch turns that into an
            // exception error. Any value of 1 or more blocks an add unless PersistIfError allows
            // it.
            int ErrorInResults = 0;
            if (paramsMap.containsKey("ErrorInResults")) {
                ErrorInResults = Integer.parseInt(paramsMap.get("ErrorInResults").toString());
            }

            Log.i("MxPersistCSPService", "processXmlRequest: received Mx framework request: sRequest=" + sRequest);

            // The request is parsed before the caller check, so text that is not well-formed fails
            // into the catch even for an unauthorized caller.
            XmlDocument oParentDoc = new XmlDocument(sRequest);

            // This error is built on the request as received, before any version stamp.
            if (!service.isCallerFramework()) {
                String sError = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Caller is Unauthorized").toString();
                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                return sError;
            }

            if (!service.isVersionSupported(oParentDoc)) {
                XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "The DSD version is higher than current supported DSD");
                // The rejected document is stamped with 4.4, the same version that accepted
                // requests receive below.
                XmlDocument oXml = XmlDocumentQuery.setVersion(oXmlOrig, "PersistMgr", "4.4");
                String sError = oXml.toString();
                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                return sError;
            }
            // Every later response is built from this stamped copy, except the path that returns
            // sReturnXML unchanged.
            oParentDoc = XmlDocumentQuery.setVersion(oParentDoc, "PersistMgr", "4.4");
            // With an empty PersistMgr, only a request whose single top-level characteristic is
            // PersistMgr gets a list of stored XMLs. Any other request gets the version-stamped
            // request back.
            if (!XmlHelper.isEmptyCharacteristic(oParentDoc, "PersistMgr")) {
                // PersistAction is read from the whole parent document. A null value marks a query
                // request, and many checks below only fire when an action is present.
                String sPersistAction = XmlDocumentQuery.getChildValue(oParentDoc, "PersistAction");
                XmlDocument[] PersistMgrs = XmlDocumentQuery.getChildElements(oParentDoc, "PersistMgr");
                // With no inner element, a result from resolveVersion that differs from the
                // document is returned as is. Otherwise the reply depends on whether a Version
                // child is named.
                if (PersistMgrs.length <= 0) {
                    String sXmlWithTlc = service.helper.resolveVersion(oParentDoc);
                    if (!sXmlWithTlc.equals(oParentDoc.toString())) {
                        sReturnXML = sXmlWithTlc;
                        return sReturnXML;
                    }
                    String[] PersistMgrNames = XmlDocumentQuery.listChildNames(oParentDoc, "PersistMgr");
                    List<String> PersistMgrList = Arrays.asList(PersistMgrNames);
                    boolean version = PersistMgrList.contains("Version");
                    // Without Version, a characteristic error and a parm error on PersistAction
                    // are returned. With Version, the raw request text comes back with no 4.4
                    // stamp.
                    if (!version) {
                        XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "persist-details is missing");
                        String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", sPersistAction, "persist-details is missing");
                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                        sReturnXML = sError;
                    }
                    return sReturnXML;
                } else if (PersistMgrs.length > 1) {
                    String sError = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Only one inner characteristic can be supported").toString();
                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                    sReturnXML = sError;
                    return sReturnXML;
                } else {
                    // Exactly one inner element remains, and every per-entry value is read from
                    // PersistMgrs[0]. A missing or empty PersistAsName is only an error when an
                    // action is given.
                    String sPersistAsName = XmlDocumentQuery.getChildValue(PersistMgrs[0], "PersistAsName");
                    if (null != sPersistAction) {
                        if (null == sPersistAsName) {
                            String sError = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAsName value is null").toString();
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                        if (sPersistAsName.equals("")) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAsName value was not valid.");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAsName", sPersistAsName, "PersistAsName value was not valid.");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    }
                    String sPersistAsVersion = XmlDocumentQuery.getChildValue(PersistMgrs[0], "PersistAsVersion");
                    // An empty PersistAsVersion, or a missing one, is an error only when an action
                    // is given. A non-empty value is normalized by padOrderNumber before it is
                    // stored.
                    if (null != sPersistAsVersion) {
                        if (sPersistAsVersion.equals("")) {
                            if (null != sPersistAction) {
                                XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAsVersion value was not valid.");
                                String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAsVersion", sPersistAsVersion, "PersistAsVersion value was not valid.");
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                sReturnXML = sError;
                                return sReturnXML;
                            }
                        } else {
                            sPersistAsVersion = service.helper.padOrderNumber(sPersistAsVersion);
                        }
                    } else {
                        if (null != sPersistAction) {
                            String sError = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAsVersion value is null").toString();
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    }

                    // The order stays -1 on query requests. With an action, a given order must
                    // parse, and parseOrder reports a failure as Integer.MAX_VALUE; a missing
                    // order defaults to 99. Example: PersistAction 1 with no PersistAsOrder stores
                    // order 99.
                    int iPersistAsOrder = -1;
                    String sPersistAsOrder = XmlDocumentQuery.getChildValue(PersistMgrs[0], "PersistAsOrder");
                    if (null != sPersistAsOrder && null != sPersistAction) {
                        iPersistAsOrder = service.helper.parseOrder(sPersistAsOrder);
                        if (iPersistAsOrder == Integer.MAX_VALUE) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAsOrder value was not valid.");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAsOrder", sPersistAsOrder, "PersistAsOrder value was not valid.");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    } else {
                        if (null != sPersistAction) {
                            iPersistAsOrder = 99;
                        }
                    }

                    // Defaults to 1. False and True match in any case, alongside "0" and "1".
                    // Example: "true" gives 1, while "yes" is rejected with an action and ignored,
                    // leaving 1, without one. A missing value is rejected only for action 1.
                    int iPersistIfError = 1;
                    String sPersistIfError = XmlDocumentQuery.getChildValue(PersistMgrs[0], "PersistIfError");
                    if (null != sPersistIfError) {
                        if (sPersistIfError.equalsIgnoreCase("False") || sPersistIfError.equals("0")) {
                            iPersistIfError = 0;
                        } else if (sPersistIfError.equalsIgnoreCase("True") || sPersistIfError.equals("1")) {
                            iPersistIfError = 1;
                        } else {
                            if (null != sPersistAction) {
                                XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistIfError value was not valid.");
                                String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistIfError", sPersistIfError, "PersistIfError value was not valid.");
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                sReturnXML = sError;
                                return sReturnXML;
                            }
                        }
                    } else {
                        if ((null != sPersistAction) && (sPersistAction.equals("1"))) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistIfError value was null.");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistIfError", sPersistIfError, "PersistIfError value was null.");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    }

                    // Defaults to 3 and must be 1, 2 or 3. It is checked even without an action,
                    // so a query request with ProfileMethod "abc" gets the invalid-value error.
                    int iProfileMethod = 3;
                    String sProfileMethod = XmlDocumentQuery.getChildValue(PersistMgrs[0], "ProfileMethod");
                    if (null != sProfileMethod) {
                        try {
                            iProfileMethod = Integer.parseInt(sProfileMethod);
                            if (iProfileMethod != 1 && iProfileMethod != 2 && iProfileMethod != 3) {
                                XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "ProfileMethod must be 1, 2, or 3.");
                                String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "ProfileMethod", sProfileMethod, "ProfileMethod must be 1, 2, or 3.");
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                sReturnXML = sError;
                                return sReturnXML;
                            }
                        } catch (NumberFormatException e) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "ProfileMethod is an invalid value.");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "ProfileMethod", sProfileMethod, "ProfileMethod is an invalid value.");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    }

                    String sProfileFile = XmlDocumentQuery.getChildValue(PersistMgrs[0], "ProfileFile");
                    // The helper returns "" when the value fits the method. Any other string is
                    // returned as the whole response.
                    String profileFileError = service.helper.validateProfileFile(oParentDoc, iProfileMethod, sProfileFile);
                    if (!profileFileError.equals("")) {
                        sReturnXML = profileFileError;
                        return sReturnXML;
                    }

                    String sProfileData = XmlDocumentQuery.getChildValue(PersistMgrs[0], "ProfileData");
                    String profileDataError = service.helper.validateProfileData(oParentDoc, iProfileMethod, sProfileData);
                    if (!profileDataError.equals("")) {
                        sReturnXML = profileDataError;
                        return sReturnXML;
                    }

                    // Query path, with no action. PersistMgrs has exactly one element here, so the
                    // loop runs once.
                    if (null == sPersistAction) {
                        for (int i = 0; i < PersistMgrs.length; i++) {
                            String[] names = XmlDocumentQuery.getNames(PersistMgrs[i]);
                            // An unexpected inner name gets its error inserted into the parent
                            // document, and the loop stops. The response still goes through
                            // resolveVersion below.
                            if (!names[0].equals("persist-details")) {
                                XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(PersistMgrs[i], names[0], "Insupported characteristic name");
                                oParentDoc = XmlDocumentQuery.replaceElementWith(oParentDoc, names[0], oXmlOrig);
                                break;
                            } else {
                                String[] persistdetails_paramlist = XmlHelper.getParmQueries(PersistMgrs[i], "persist-details");
                                String[] persistdetails_elements = XmlDocumentQuery.getChildElementNames(PersistMgrs[i]);

                                // A persist-details with neither parm queries nor child elements
                                // carries nothing to act on, so it is reported as missing
                                // PersistAction.
                                if ((persistdetails_paramlist != null) && (persistdetails_elements != null) && (persistdetails_paramlist.length == 0) && (persistdetails_elements.length == 0)) {
                                    XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAction is missing");
                                    String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAsName", sPersistAsName, "PersistAction is missing");
                                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                    sReturnXML = sError;
                                    return sReturnXML;
                                }

                                // A nested persist-details child triggers persistByName, and its
                                // result replaces the parent document.
                                if ((persistdetails_elements != null) && (persistdetails_elements.length > 0) && (persistdetails_elements[0].equals("persist-details"))) {
                                    oParentDoc = service.helper.persistByName(oParentDoc, PersistMgrs[0], sPersistAsName);
                                }

                                if ((persistdetails_paramlist != null) && (persistdetails_paramlist.length > 0)) {
                                    List<String> paramlist = Arrays.asList(persistdetails_paramlist);
                                    // PersistAsName is the key passed to getPersistAttributes
                                    // below, so it cannot itself be queried.
                                    boolean PersistAsName = paramlist.contains("PersistAsName");
                                    if (PersistAsName) {
                                        XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "PersistAsName cannot be a parm query");
                                        String sError = XmlDocumentQuery.addParmError(oXmlOrig, "PersistAsName", "PersistAsName cannot be a parm query");
                                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                        sReturnXML = sError;
                                        return sReturnXML;
                                    }

                                    // Looks up the queried parms for the named entry. A first
                                    // value of "ErrorNameNotFound" means no entry by that name.
                                    // Otherwise the values are substituted in the order of the
                                    // query list and the document is reparsed. A null result
                                    // leaves the document unchanged.
                                    String[] parmValues = service.helper.getPersistAttributes(sPersistAsName, persistdetails_paramlist);
                                    if (parmValues != null) {
                                        if (parmValues[0].equals("ErrorNameNotFound")) {
                                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "An XML with the specified name was not found.");
                                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAsName", sPersistAsName, "An XML with the specified name was not found.");
                                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                            sReturnXML = sError;
                                            return sReturnXML;
                                        }
                                        String sNew = XmlDocumentQuery.replaceValues(oParentDoc, persistdetails_paramlist, parmValues);
                                        oParentDoc = new XmlDocument(sNew);
                                    }
                                }
                            }
                        }
                        String sXmlWithTlc = service.helper.resolveVersion(oParentDoc);
                        // resolveVersion may return null here, and then the parent document is
                        // used as it stands.
                        XmlDocument oDoc = sXmlWithTlc != null ? new XmlDocument(sXmlWithTlc) : oParentDoc;
                        sReturnXML = oDoc.toString();
                        return sReturnXML;
                    } else if (sPersistAction.equals("1") && (null != sPersistAction) && !sReapplyByPersistMgr.equalsIgnoreCase("1")) {
                        // enabled is cleared before any bind starts, so a connect callback that
                        // arrives while it is false starts no ReapplyTask.
                        service.enabled = false;
                        if (service.frameworkService == null) {
                            service.bindFrameworkService();
                        }

                        // Example: ErrorInResults 2 with PersistIfError "0" falls to the error
                        // branch and nothing is stored. ErrorInResults 0 always allows the add.
                        if (ErrorInResults < 1 || null == sPersistIfError || sPersistIfError.equalsIgnoreCase("True") || sPersistIfError.equalsIgnoreCase("1")) {
                            // The new id is one more than the current entry count: with 3 entries
                            // the new entry gets id 4. The seventh argument is 1 here, as for
                            // action 3, while action 4 passes 0.
                            int nxid = service.helper.getEntries().size();
                            PersistEntry pemKey = new PersistEntry(nxid + 1, sPersistAsName, sPersistAsVersion, MxPersistCSPService.PERSIST_PATH, iPersistAsOrder, iPersistIfError, 1, iProfileMethod, sProfileFile, sProfileData);
                            XmlDocument oPersistDoc = null;
                            // Method 1 takes the element body out of the ProfileData text, method
                            // 2 reads the text at ProfileFile, and method 3 uses InputXML from the
                            // params.
                            if (1 == iProfileMethod) {
                                String str = XmlDocumentQuery.getElementBody(sProfileData);
                                if (null == str) {
                                    XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Error in decoding the XML.");
                                    String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "ProfileData", sProfileData, "Error in decoding the XML.");
                                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                    sReturnXML = sError;
                                    return sReturnXML;
                                }
                                oPersistDoc = new XmlDocument(str);
                            } else if (2 == iProfileMethod) {
                                // readText returns the file content, and a null result is reported
                                // as the file not being found.
                                String pathname = XmlDocumentQuery.readText(sProfileFile);
                                if (null == pathname) {
                                    XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "XML file to persist was not found.");
                                    String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "ProfileFile", sProfileFile, "XML file to persist was not found.");
                                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                    sReturnXML = sError;
                                    return sReturnXML;
                                }
                                oPersistDoc = new XmlDocument(pathname);
                            } else if (3 == iProfileMethod) {
                                if (paramsMap.containsKey("InputXML")) {
                                    oPersistDoc = new XmlDocument(paramsMap.get("InputXML").toString());
                                    // An InputXML with fewer than two top-level names is rejected
                                    // as having no other characteristics to persist.
                                    if (XmlDocumentQuery.getNames(oPersistDoc).length < 2) {
                                        XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "No other characteristics to persist were found");
                                        String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", sPersistAction, "No other characteristics to persist were found");
                                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                        sReturnXML = sError;
                                        return sReturnXML;
                                    }
                                } else {
                                    // Without InputXML, the stamped request, including its own
                                    // PersistMgr element, is what gets stored.
                                    oPersistDoc = oParentDoc;
                                }
                            }

                            // If frameworkService is still null at this point, the call throws,
                            // and the catch turns it into an exception error with nothing stored.
                            String encryptResult = service.frameworkService.query("AllEncryptParms");
                            boolean checkCSPRegistrationUpdate = service.helper.loadCspEncryptParms(encryptResult);
                            // A false result is only logged. The loop below then encrypts nothing,
                            // and the document is stored as it is.
                            if (!checkCSPRegistrationUpdate) {
                                Log.e("MxPersistCSPService", "processXmlRequest: checkCSPResultForCSPRegistrationUpdate: building <TLC, Encrypt Parms> cache table failed!");
                            }
                            Map<String, String> cspTlcToEncryptParms = PersistManager.cspTlcToEncryptParms;
                            XmlDocument finalDocument = oPersistDoc;
                            String[] tlcNames = XmlDocumentQuery.getNames(oPersistDoc);
                            // Encrypt the characteristics that have encrypt parameters registered
                            for (int i = 0; i < tlcNames.length; i++) {
                                String xmlString = XmlDocumentQuery.getElementValue(finalDocument, tlcNames[i]);
                                if (checkCSPRegistrationUpdate) {
                                    // Each registered value is a comma list whose first item is
                                    // dropped, and the rest is the parm list passed to
                                    // encryptElement. Example: "A,p1,p2" gives [p1, p2].
                                    if (cspTlcToEncryptParms.containsKey(tlcNames[i])) {
                                        // The public key comes from the mxcsp.pem asset, read as
                                        // an X.509 certificate. It is reloaded for each matching
                                        // element.
                                        byte[] assetBytes = service.helper.readAsset("mxcsp.pem");
                                        ByteArrayInputStream inputStream = new ByteArrayInputStream(assetBytes);
                                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                        PublicKey publicKey = cf.generateCertificate(inputStream).getPublicKey();

                                        List<String> tlcEncryptParmsList = new ArrayList<String>();
                                        tlcEncryptParmsList.addAll(Arrays.asList(cspTlcToEncryptParms.get(tlcNames[i]).toString().split(",")));
                                        tlcEncryptParmsList.remove(0);
                                        // field wraps the element name between the document header
                                        // and footer.
                                        String field = XmlDocument.getHeader() + XmlDocument.wrapElement(tlcNames[i]) + XmlDocument.getFooter();
                                        xmlString = XmlDocumentQuery.encryptElement(tlcNames[i], xmlString, tlcEncryptParmsList, publicKey, field);
                                        XmlDocument xmlDocument = new XmlDocument(xmlString);
                                        // tlcNames was read from oPersistDoc before the loop, so
                                        // replacing elements in finalDocument does not change what
                                        // the loop visits.
                                        finalDocument = XmlDocumentQuery.replaceElementWith(finalDocument, tlcNames[i], xmlDocument);
                                    }
                                }
                            }
                            oPersistDoc = finalDocument;

                            // addXml returns "OK" on success. Any other string becomes the error
                            // text, reported against PersistAction 1.
                            String reason = service.helper.addXml(pemKey, oPersistDoc);
                            if (!reason.equals("OK")) {
                                XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", reason);
                                String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "1", reason);
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                                sReturnXML = sError;
                                return sReturnXML;
                            }
                        } else {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Errors found and PersistIfError is false. XML was not added.");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "1", "Errors found and PersistIfError is false. XML was not added.");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    } else if (sPersistAction.equals("2") && (null != sPersistAction)) {
                        // The remove request carries id 1. removeXml returns "OK" on success or
                        // the reason it failed.
                        PersistEntry pemKey = new PersistEntry(1, sPersistAsName, sPersistAsVersion, MxPersistCSPService.PERSIST_PATH, iPersistAsOrder, iPersistIfError, 1, iProfileMethod, sProfileFile, sProfileData);
                        String reason = service.helper.removeXml(pemKey);
                        if (!reason.equals("OK")) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", reason);
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "2", reason);
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    } else if (sPersistAction.equals("3") && (null != sPersistAction)) {
                        PersistEntry pemKey = new PersistEntry(1, sPersistAsName, sPersistAsVersion, MxPersistCSPService.PERSIST_PATH, iPersistAsOrder, iPersistIfError, 1, iProfileMethod, sProfileFile, sProfileData);
                        // updateEntry returns 0 on failure and Integer.MAX_VALUE when no entry
                        // matches. Any other value counts as success.
                        int retResult = service.helper.updateEntry(pemKey);
                        if (retResult == 0) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Error enabling XML");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "3", "Error enabling XML");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }

                        if (retResult == Integer.MAX_VALUE) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "The XML was not found");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "3", "The XML was not found");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    } else if (sPersistAction.equals("4") && (null != sPersistAction)) {
                        // Disable differs from enable only in the seventh argument, 0 instead of
                        // 1.
                        PersistEntry pemKey = new PersistEntry(1, sPersistAsName, sPersistAsVersion, MxPersistCSPService.PERSIST_PATH, iPersistAsOrder, iPersistIfError, 0, iProfileMethod, sProfileFile, sProfileData);
                        int retResult = service.helper.updateEntry(pemKey);
                        if (retResult == 0) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Error disabling XML");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "4", "Error disabling XML");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }

                        if (retResult == Integer.MAX_VALUE) {
                            XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "The XML was not found");
                            String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", "4", "The XML was not found");
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                            sReturnXML = sError;
                            return sReturnXML;
                        }
                    } else if (sPersistAction.equals("1") && (null != sPersistAction) && sReapplyByPersistMgr.equalsIgnoreCase("1")) {
                        // Reapplied by the persist manager: nothing is added
                    } else {
                        // Any other action text, such as "5" or "", is rejected.
                        XmlDocument oXmlOrig = XmlHelper.addCharacteristicError(oParentDoc, "PersistMgr", "Incorrect action");
                        String sError = XmlHelper.addParmError(oXmlOrig, "PersistMgr", "PersistAction", sPersistAction, "Incorrect action");
                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                        sReturnXML = sError;
                        return sReturnXML;
                    }
                    // Successful actions answer with the stamped parent document, recorded as the
                    // pending response.
                    sReturnXML = oParentDoc.toString();
                    service.pending = sReturnXML;
                }
            } else {
                // With an empty PersistMgr, only a request with a single top-level PersistMgr
                // lists stored XMLs. A null listing becomes an "Error querying XMLs" response.
                String[] asTlcs = XmlDocumentQuery.getChildElementNames(oParentDoc);
                if (1 == asTlcs.length && asTlcs[0].equals("PersistMgr")) {
                    Log.i("MxPersistCSPService", "processXmlRequest: mMxPersistCSPSResponseString = " + service.pending);
                    XmlDocument result = service.helper.listPersistedXmls();
                    if (result != null) {
                        sReturnXML = result.toString();
                        service.pending = sReturnXML;
                    } else {
                        sReturnXML = XmlHelper.buildCharacteristicError(oParentDoc, "PersistMgr", "Error querying XMLs");
                        service.pending = sReturnXML;
                    }
                } else {
                    service.pending = oParentDoc.toString();
                }
            }
            Log.i("MxPersistCSPService", "processXmlRequest: mMxPersistCSPSResponseString = " + service.pending);

            // The response is taken from pending, which each branch that reaches here has set.
            sReturnXML = service.pending;
        } catch (Exception e) {
            // Any exception, including a bad ErrorInResults or an unbound framework service,
            // becomes an error built on the original request text, or on an empty document when
            // that text is not well-formed XML.
            XmlDocument oXmlOrig;
            try {
                oXmlOrig = new XmlDocument(sRequest);
            } catch (Exception eParse) {
                oXmlOrig = new XmlDocument(XmlDocument.startDocument() + XmlDocument.endDocument());
            }
            // The exception's text is appended to the message, so the caller sees its type and
            // detail.
            String sError = XmlHelper.buildCharacteristicError(oXmlOrig, "PersistMgr", "Exception caught " + e.toString());
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
            sReturnXML = sError;
        }
        return sReturnXML;
    }

    @Override
    public String query(String sRequest) {
        return null;
    }
}

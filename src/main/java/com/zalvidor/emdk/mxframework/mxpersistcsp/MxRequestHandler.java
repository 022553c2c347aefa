/*
 * Handles XML requests for the PersistMgr characteristic by checking them and turning them into
 * calls on the service's binderHelper that add, enable, disable or query persisted XML records.
 * request wraps requestWithParams with an empty parameter map. requestWithParams checks the caller
 * and the DSD version, stamps the request with version 4.2, and then takes one of four paths: an
 * empty PersistMgr lists all records, a child characteristic with PersistAction runs actions 1 to
 * 4, a child without it answers parm queries, and no child returns the stored XML. Every failure
 * returns the request annotated with XmlHelper errors, while successful actions and the list query
 * go through service.pending, which the service shares and request also writes.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.util.Log;

import com.zalvidor.emdk.mxframework.MxFrameworkServiceStub;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MxRequestHandler extends MxFrameworkServiceStub {
  MxRequestHandler(MxPersistCSPService service) {
    this.service = service;
  }

  @Override
  public String request(String sRequest) {
    Log.i("MxPersistCSPService", "processXML: received Mx framework request: sRequest=" + sRequest);
    Map mapParams = new HashMap();
    // The reply is both stored in service.pending and returned, so pending also receives error
    // replies, which requestWithParams returns without touching pending itself.
    this.service.pending = requestWithParams(sRequest, mapParams);

    return this.service.pending;
  }

  @Override
  public String requestWithParams(String sRequest, Map mapParams) {
    String sError = "";
    String sBuiltXML = "";
    String sIfError = null;
    int nErrorInResults = 0;
    String sReapply = "";

    Log.i("MxPersistCSPService", "processXmlRequest: " + mapParams);

    // ReapplyTask sets ReapplyByPersistMgr when it resends a stored XML; a value of "1" stops
    // action 1 from inserting the record a second time.
    if (mapParams.containsKey("ReapplyByPersistMgr")) {
      sReapply = mapParams.get("ReapplyByPersistMgr").toString();
    }
    if (mapParams.containsKey("ErrorInResults")) {
      // parseInt throws NumberFormatException if ErrorInResults holds non-numeric text.
      nErrorInResults = Integer.parseInt(mapParams.get("ErrorInResults").toString());
    }
    Log.i("MxPersistCSPService", "processXmlRequest: received Mx framework request: sRequest=" + sRequest);
    XmlDocument xmlRequest = new XmlDocument(sRequest);

    // The caller check runs before any of the Persist parms are read, so an unauthorized caller
    // only ever gets its request back with a PersistMgr error.
    if (!this.service.isCallerFramework()) {
      sError = "Caller is Unauthorized";
      sError = XmlHelper.addCharacteristicError(xmlRequest, "PersistMgr", sError).toString();
      Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
      sRequest = sError; return sRequest;
    }if (!this.service.isLegacyVersion(xmlRequest))
     {
       sError = "The DSD version is higher than current supported DSD";
       // The error reply is also stamped with version 4.2, so the caller can see which version is
       // supported.
       sError = XmlHelper.setCharacteristicVersion(XmlHelper.addCharacteristicError(xmlRequest, "PersistMgr", sError), "PersistMgr", "4.2").toString();
       Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
       sRequest = sError; return sRequest;
     }XmlDocument ParmQueryXML = XmlHelper.setCharacteristicVersion(xmlRequest, "PersistMgr", "4.2");

    // An empty PersistMgr characteristic queries the persisted XMLs
    if (XmlHelper.isEmptyCharacteristic(ParmQueryXML, "PersistMgr"))
    {
       // Only a document whose sole root characteristic is PersistMgr gets the record list; any
       // other document gets the version-stamped request back through pending.
       String[] sRootTypes = XmlHelper.getRootCharacteristicTypes(ParmQueryXML);
       if ((1 == sRootTypes.length) && (sRootTypes[0].equals("PersistMgr")))
       {
         Log.i("MxPersistCSPService", "processXmlRequest: mMxPersistCSPSResponseString = " + this.service.pending);
         // buildEntriesResponse returns null on failure, and the error built for that case is stored
         // in pending rather than returned directly.
         XmlDocument xmlpendingreply = this.service.binderHelper.buildEntriesResponse();
         if (xmlpendingreply != null)
         {
            this.service.pending = xmlpendingreply.toString();
         } else
         {
            sError = "Error querying XMLs";
            this.service.pending = XmlHelper.buildCharacteristicError(ParmQueryXML, "PersistMgr", sError);
         }
       } else {
         this.service.pending = ParmQueryXML.toString();
       }

    } else {

       // PersistAction is read from the whole document, while the other Persist parms come from
       // the first child characteristic only, so further children are ignored.
       String sAction = XmlHelper.getParmValue(ParmQueryXML, "PersistAction");
       XmlDocument[] xmlChildren = XmlHelper.getChildCharacteristics(ParmQueryXML, "PersistMgr");

       if (xmlChildren.length > 0)
       {
         String sName = XmlHelper.getParmValue(xmlChildren[0], "PersistAsName");
         String sVersion;
         String sOrder;

         // PersistAsName is required only when an action is given; for a parm query a null name is
         // passed on to getAttributes.
         if (sAction != null)
         {
            if (sName != null)
            {
               if (sName.equals("")) {
                  sError = "PersistAsName value was not valid.";
                  sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAsName", sName, "PersistAsName value was not valid.");
                  Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                  sRequest = sError; return sRequest;
               }
            } else
            {
               sError = "PersistAsName value is null";
               sError = XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError).toString();
               Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
               sRequest = sError; return sRequest;
            }

         }

         // A non-empty PersistAsVersion is replaced by what formatOrder returns for it, and
         // that value goes into the PersistEntry; an empty or missing one is an error only when an
         // action is given.
         sVersion = XmlHelper.getParmValue(xmlChildren[0], "PersistAsVersion");
         if (sVersion != null)
         {

            if (sVersion.equals("")) {
               if (sAction != null) {
                  String sError2 = "PersistAsVersion value was not valid.";
                  sError2 = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError2), "PersistMgr", "PersistAsVersion", sVersion, "PersistAsVersion value was not valid.");
                  Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError2);
                  sRequest = sError2; return sRequest;
               }
            } else {
               sVersion = this.service.binderHelper.formatOrder(sVersion);
            }
         } else if (sAction != null) {
            sError = "PersistAsVersion value is null";
            sError = XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError).toString();
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
            sRequest = sError; return sRequest;
         }

         sOrder = XmlHelper.getParmValue(xmlChildren[0], "PersistAsOrder");
         int nOrder;

         // nOrder has three sources: parseOrder when both an order and an action are present, 99
         // when an action has no order, and -1 for parm queries, which never use it.
         if ((sOrder != null) && (sAction != null))
         {
           nOrder = this.service.binderHelper.parseOrder(sOrder);

           // parseOrder marks an unparsable order with Integer.MAX_VALUE, so that value is never
           // stored as an order.
           if (nOrder == Integer.MAX_VALUE) {
             String sError2 = "PersistAsOrder value was not valid.";
             sError2 = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError2), "PersistMgr", "PersistAsOrder", sOrder, "PersistAsOrder value was not valid.");
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError2);
             sRequest = sError2; return sRequest;
           }
         } else if (sAction != null) {
           nOrder = 99;
         }
         else
         {
           nOrder = -1;
         }

         sIfError = XmlHelper.getParmValue(xmlChildren[0], "PersistIfError");
         // watch defaults to true; "False" in any case or "0" clears it, "True" or "1" keeps it,
         // and any other text is an error only when an action is given.
         boolean watch = true;
         if (sIfError != null) {
           if ((sIfError.equalsIgnoreCase("False")) || (sIfError.equals("0"))) {
             watch = false;
           } else {
            if ((!sIfError.equalsIgnoreCase("True")) && (!sIfError.equals("1"))) {
               if (sAction != null) {
                  String sError2 = "PersistIfError value was not valid.";
                  sError2 = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError2), "PersistMgr", "PersistIfError", sIfError, "PersistIfError value was not valid.");
                  Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError2);
                  sRequest = sError2; return sRequest;
               }
            }
           }
         } else if ((sAction != null) && (sAction.equals("1"))) {
           // A missing PersistIfError is accepted for every action except "1", whose error check
           // below reads sIfError.
           sError = "PersistIfError value was null.";
           sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistIfError", sIfError, "PersistIfError value was null.");
           Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
           sRequest = sError; return sRequest;
         }

         // No PersistAction means a parm query: the persist-details parm queries name the fields
         // to read from the record called sName.
         if (sAction == null)
         {
           String[] sParms = XmlHelper.getParmQueries(xmlChildren[0], "persist-details");

           if (sParms.length == 0)
           {
             sError = "PersistAction is missing";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAsName", sName, "PersistAction is missing");
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }

           List myParmsList = Arrays.asList(sParms);

           // PersistAsName picks the record, so it must be given as a value rather than queried.
           if (myParmsList.contains("PersistAsName"))
           {
             sError = "PersistAsName cannot be a parm query";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAsName", sName, "PersistAsName cannot be a parm query");
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }

           // getAttributes returns the results that buildParmQueryResponse pairs with sParms, or
           // the marker ErrorNameNotFound in the first slot when no record has that name.
           String[] ResultListStrings = this.service.binderHelper.getAttributes(sName, sParms);

           if (ResultListStrings[0].equals("ErrorNameNotFound")) {
             sError = "An XML with the specified name was not found.";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAsName", sName, "An XML with the specified name was not found.");
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }
           // When processRequest returns null, the response is built on the request itself.
           sBuiltXML = this.service.binderHelper.processRequest(ParmQueryXML);
           XmlDocument xQuery;
           if (sBuiltXML != null)
           {
             xQuery = new XmlDocument(sBuiltXML);
           } else {
             xQuery = ParmQueryXML;
           }

           sBuiltXML = XmlHelper.buildParmQueryResponse(xQuery, sParms, ResultListStrings);
           sRequest = sBuiltXML; return sRequest;
         }

         // Action 1 adds a new record. When ReapplyTask resends a stored XML with
         // ReapplyByPersistMgr "1", every branch below is skipped and the request is just echoed
         // through pending.
         if ((sAction.equals("1")) && (sAction != null) && (!sReapply.equalsIgnoreCase("1")))
         {
           // If the framework found errors, the XML is refused unless PersistIfError is "True" or
           // "1"; sIfError cannot be null here, because a missing value with action 1 has already
           // returned an error.
           if ((nErrorInResults >= 1) && (!sIfError.equalsIgnoreCase("True")) && (!sIfError.equalsIgnoreCase("1"))) {
              String sError2 = "Errors found and PersistIfError is false. XML was not added.";
              sError2 = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError2), "PersistMgr", "PersistAction", "1", "Errors found and PersistIfError is false. XML was not added.");
              Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError2);
              sRequest = sError2; return sRequest;
           }

           List myEntries = this.service.binderHelper.getEntries();
           // The new record's index is one past the current count; for example, three stored
           // entries give index 4.
           int myIndex = myEntries.size();

           PersistEntry myEntry = new PersistEntry(myIndex + 1, sName, sVersion, MxPersistCSPService.PERSIST_PATH, nOrder, watch ? 1 : 0, 1);

           XmlDocument xmlToPersist = null;
           // When InputXML is supplied, it is persisted instead of the request, and it must hold
           // at least two characteristic types.
           if (mapParams.containsKey("InputXML"))
           {
             xmlToPersist = new XmlDocument(mapParams.get("InputXML").toString());
             if (XmlHelper.getCharacteristicTypes(xmlToPersist).length < 2) {
                sError = "No other characteristics to persist were found";
                sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", "1", "No other characteristics to persist were found");
                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
                sRequest = sError; return sRequest;
             }
           } else {
                xmlToPersist = ParmQueryXML;
           }

           // Any reply other than "OK" from addXml is itself the error text and is
           // passed to the caller unchanged.
           String res = this.service.binderHelper.addXml(myEntry, xmlToPersist);

           if (!res.equals("OK")) {
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", res), "PersistMgr", "PersistAction", "1", res);
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }
           
         }
         else if ((sAction.equals("2")) && (sAction != null))
         {
           // Action 2 removes the record, using index 1 and the same check on the returned text
           // as action 1.
           PersistEntry myEntry = new PersistEntry(1, sName, sVersion, MxPersistCSPService.PERSIST_PATH, nOrder, watch ? 1 : 0, 1);

           String res = this.service.binderHelper.removeXml(myEntry);

           if (!res.equals("OK")) {
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", res), "PersistMgr", "PersistAction", "2", res);
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }
         }
         else if ((sAction.equals("3")) && (sAction != null))
         {
           // Action 3 enables an existing record; insertEntry returns 0 on failure and
           // Integer.MAX_VALUE when no record matches.
           PersistEntry myEntry = new PersistEntry(1, sName, sVersion, MxPersistCSPService.PERSIST_PATH, nOrder, watch ? 1 : 0, 1);

           int insertReply = this.service.binderHelper.insertEntry(myEntry);

           if (insertReply == 0) {
             sError = "Error enabling XML";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", "3", "Error enabling XML");
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }if (insertReply == Integer.MAX_VALUE) {
             sError = "The XML was not found";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", "3", sError);
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }
         }
         else if ((sAction.equals("4")) && (sAction != null))
         {
           // Action 4 builds the same entry as action 3 except that the last constructor argument
           // is 0, which its error text calls disabling.
           PersistEntry myEntry = new PersistEntry(1, sName, sVersion, MxPersistCSPService.PERSIST_PATH, nOrder, watch ? 1 : 0, 0);

           int reply = this.service.binderHelper.insertEntry(myEntry);

           if (reply == 0) {
             sError = "Error disabling XML";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", "4", "Error disabling XML");
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }if (reply == Integer.MAX_VALUE) {
             sError = "The XML was not found";
             sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", "4", sError);
             Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
             sRequest = sError; return sRequest;
           }
         } else if (!sAction.equals("1") || (sAction == null) || (!sReapply.equalsIgnoreCase("1")))
         {
           // Any other action value ends here. Action 1 during a reapply does not, because all
           // three conditions are false for it.
           sError = "Incorrect action";
           sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", sAction, sError);
           Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
           sRequest = sError; return sRequest;
         }

         // On success the reply is the version-stamped request, stored in pending and returned at
         // the end.
         this.service.pending = ParmQueryXML.toString();
       } else {
         // With no child characteristic, a processRequest result that differs from the request is
         // returned as the answer; if it matches or is null, the request must carry a Version parm
         // or it gets a persist-details error.
         sBuiltXML = this.service.binderHelper.processRequest(ParmQueryXML);
         if (sBuiltXML != null && !sBuiltXML.equals(ParmQueryXML.toString())) {
           sRequest = sBuiltXML; return sRequest;
         }
         if (!Arrays.asList(XmlHelper.getParmNames(ParmQueryXML, "PersistMgr")).contains("Version")) {
           sError = "persist-details is missing";
           sError = XmlHelper.addParmError(XmlHelper.addCharacteristicError(ParmQueryXML, "PersistMgr", sError), "PersistMgr", "PersistAction", sAction, "persist-details is missing");
           Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
           sRequest = sError;
         }
         // Without an error, sRequest still holds the caller's original string, so that string is
         // echoed back.
         return sRequest;
       }
    }

    Log.i("MxPersistCSPService", "processXmlRequest: mMxPersistCSPSResponseString = " + this.service.pending);
    // Only the list query and the successful actions reach this point, and both have set pending.
    sRequest = this.service.pending;

    return sRequest;
  }

  /**
   * The owning service, whose caller checks, binderHelper and shared pending string every request
   * uses.
   */
  final MxPersistCSPService service;
}

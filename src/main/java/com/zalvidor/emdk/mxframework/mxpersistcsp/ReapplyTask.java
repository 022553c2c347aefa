/*
 * Reapplies stored XML records in the background once the framework service is bound. It waits for
 * the enterprise partition, loads the records, pauses a minute, and then, for each enabled entry,
 * checks that every characteristic in its XML answers a Version query before sending the whole XML
 * to the framework. The replies are merged into one results file under PERSIST_PATH, after which
 * the service unbinds and stops itself.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReapplyTask extends AsyncTask<String, Void, String> {
  ReapplyTask(MxPersistCSPService service) {
    this.service = service;
  }

  @Override
  protected String doInBackground(String[] params)
  {
    String sResult = "";
    String sBuiltXML = "";
    XmlDocument[] xmlReapplyAll = null;
    
    XmlDocument myXml = null;
    boolean blRegistry = false;
    
    // On Android File.separator is "/", so this is the /enterprise directory.
    File eFile = new File(File.separator + "enterprise");

    // Wait for the enterprise partition, checking every 5 seconds
    int j = 0;
    // At most 13 checks 5 seconds apart, about 65 seconds in all. If the directory never appears,
    // blRegistry stays false and nothing is reapplied, but the service still unbinds and stops.
    // An interrupted sleep still counts as one try.
    while (j < 13) {
      if (!eFile.exists()) {
        try {
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }
        j++;
      } else {
        blRegistry = true;
        // If the database is not available, the reapply is also cancelled.
        if (!this.service.helper.isDatabaseAvailable()) {
          blRegistry = false;
        }
        break;
      }

    }

    if (blRegistry)
    {
      Log.i("MxPersistCSPService", "onServiceConnected: Pausing 60 seconds for CSPs to register");
      this.service.waitOneMinute();
      Log.i("MxPersistCSPService", "onServiceConnected: Resuming");
      try {
        Map reapply = new HashMap();
        List reapplyReply = new ArrayList();
                
        // xmlReapplyAll is indexed by entry position, so it must list records in the same order as
        // getEntries.
        xmlReapplyAll = this.service.helper.loadPersistedXmls();
                
        List reapplyList = this.service.helper.getEntries();
        for (int l = 0; l < reapplyList.size(); l++) {
          int status = ((PersistEntry) reapplyList.get(l)).getStatus();
          String sStatus = Integer.toString(status);

          // Only entries with status 1 are sent; all others are logged and skipped.
          if (status == 1) {
            Log.i("MxPersistCSPService", "onServiceConnected: " + ((PersistEntry) reapplyList.get(l)).getName() + " will be reapplied");
                     
            myXml = xmlReapplyAll[l];
            String[] characteristicTypes = XmlHelper.getCharacteristicTypes(myXml);
                    
            for (int m = 0; m < characteristicTypes.length; m++) {
              // A one-parm query asking the characteristic for its Version, used only to see
              // whether it answers without an error.
              sBuiltXML = XmlDocument.beginDocument() + XmlDocument.beginCharacteristic(characteristicTypes[m]) + XmlDocument.parmQuery("Version") + XmlDocument.endCharacteristic() + XmlDocument.endDocument();
                      
              String allParamsReply = this.service.frameworkService.invokeWithParams(sBuiltXML, reapply);
                      
              XmlDocument allParamsReply_xml = new XmlDocument(allParamsReply);

              String versionError = XmlHelper.getError(allParamsReply_xml);
                    
              if (versionError != null) {
                       
                // Up to two retries a minute apart, three queries in all; the XML is sent after
                // them whether or not the error has cleared.
                for (int k = 0; k < 2; k++) {
                  Log.e("MxPersistCSPService", "Version query for " + characteristicTypes[m] + " returned null");
                  Log.e("MxPersistCSPService", "Retry " + (k + 1) + ": Will wait a minute and query the version again");
                  this.service.waitOneMinute();
                         
                  allParamsReply = this.service.frameworkService.invokeWithParams(sBuiltXML, reapply);
                         
                  allParamsReply_xml = new XmlDocument(allParamsReply);
                         
                  versionError = XmlHelper.getError(allParamsReply_xml);
                  if (versionError == null) {
                     break;
                  }
                }
              }
            }
            // The same map is reused for every request, so after the first reapply the later
            // version queries also carry ReapplyByPersistMgr. Its value is always "1" here, which
            // tells PersistRequestHandler not to add the record again.
            reapply.put("ReapplyByPersistMgr", sStatus);
            String result = this.service.frameworkService.invokeWithParams(myXml.toString(), reapply);
            reapplyReply.add(new XmlDocument(result));
            Log.i("MxPersistCSPService", "onServiceConnected: received Mx framework response: returnValueFromFramework=" + result);
          } else {
            Log.i("MxPersistCSPService", "onServiceConnected: " + ((PersistEntry) reapplyList.get(l)).getName() + " will not be reapplied");
          }
        }

        // The replies are merged into one document and written to MxFrameworkResults.xml in
        // PERSIST_PATH.
        XmlDocument reapplyResults_xml = XmlHelper.mergeDocuments((XmlDocument[])reapplyReply.toArray(new XmlDocument[reapplyReply.size()]));

        String resultsPath = MxPersistCSPService.PERSIST_PATH + File.separator + "MxFrameworkResults.xml";
        XmlHelper.saveToFile(resultsPath, reapplyResults_xml);
      } catch (RemoteException rE) {
      }
      // A RemoteException skips the remaining entries and the results file, but the unbind and
      // stopSelf still run.
      this.service.unbindService(this.service.frameworkConnection);
      Log.i("MxPersistCSPService", "onServiceConnected: unbindService");
      this.service.stopSelf();
      Log.i("MxPersistCSPService", "onServiceConnected: stopSelf");
    } else {
      Log.e("MxPersistCSPService", "Did not reapply XMLs. Error with enterprise partition.");
      this.service.unbindService(this.service.frameworkConnection);
      this.service.stopSelf();
    }

    return sResult;
  }

  final MxPersistCSPService service;
}

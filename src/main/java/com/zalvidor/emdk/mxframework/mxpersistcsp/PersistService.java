/*
 * Keeps XML documents as files under a fixed persist directory, with one database record per
 * document, looked up by name. The constructor prepares the directory and creates the database
 * helper only if a probe file can be written there; isReady reports that outcome. addXml and
 * removeXml keep file and record in step: the file named from the record's order, name and version
 * is written or deleted first, and the record changes only after that succeeds. getAttributes,
 * buildEntriesResponse and readAllXml read the records back, and readAllXml loads each record's
 * file. processRequest answers a Version query from the app's package info.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class PersistService extends Activity{

	// Variables
	private final String storageDir = File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr"; //dir to store XMLs
	/**
	 * Stays null when the constructor's write probe fails, and isReady reports exactly that.
	 */
	private final PersistDatabaseHelper database;
	Context context;

	// Constructor
	public PersistService(Context c) {
		context = c;

		// create the storage directory and set permissions: writable by its owner only.
		File persistDir = new File(storageDir);
		// Permissions are only adjusted when the directory is first created. An existing tree is
		// left as it is.
		if (!persistDir.exists()) {
			Log.i("MxPersistCSPService", "Making " + storageDir);
			persistDir.mkdirs();
			persistDir.setExecutable(true, false);
			persistDir.setReadable(true, false);
			// Clearing write for everyone and then granting it with ownerOnly=true leaves
			// owner-only write access. Read and execute stay open to all users.
			persistDir.setWritable(false, false);
			persistDir.setWritable(true, true);

			// Each parent below /enterprise gets the same treatment from the top down; /enterprise
			// itself is not changed.
			persistDir = new File (File.separator + "enterprise" + File.separator + "usr");
			persistDir.setExecutable(true, false);
			persistDir.setReadable(true, false);
			persistDir.setWritable(false, false);
			persistDir.setWritable(true, true);

			persistDir = new File (File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist");
			persistDir.setExecutable(true, false);
			persistDir.setReadable(true, false);
			persistDir.setWritable(false, false);
			persistDir.setWritable(true, true);

			persistDir = new File (File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework");
			persistDir.setExecutable(true, false);
			persistDir.setReadable(true, false);
			persistDir.setWritable(false, false);
			persistDir.setWritable(true, true);

			persistDir = new File (File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr" + File.separator);
			persistDir.setExecutable(true, false);
			persistDir.setReadable(true, false);
			persistDir.setWritable(false, false);
			persistDir.setWritable(true, true);
		}
		
		//Check to see if we have rights to write the XMLs
		boolean canWriteXMLs = false;
		final File testFile = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr" + File.separator + "test.txt");
		try{
			// createNewFile returns false if test.txt already exists, and a denied write throws
			// here and is swallowed. Either way canWriteXMLs stays false.
			canWriteXMLs = testFile.createNewFile();
		}catch (Exception e){}
		
		// The probe is removed whatever the outcome, so it never lingers beside the stored XMLs.
		testFile.delete();
		
		if (canWriteXMLs)
			database = new PersistDatabaseHelper(context);
		else
			database = null;
	}

	/**
	 * Canonicalising both paths removes ".." and links before the prefix test. For example,
	 * "../x.xml" resolves outside storageDir and is rejected, while "07-Wifi-03.xml" passes.
	 * Requiring the trailing separator also rejects the directory itself.
	 */
	private File resolveXmlFile(final String fileName) throws IOException {
		final File base = new File(storageDir).getCanonicalFile();
		final File file = new File(base, fileName).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid XML file name: " + fileName);
		}
		return file;
	}

	private String saveXmlFile(final PersistEntry newXml, XmlDocument inXml)	{
		String addStatus = "Error adding XML file";
		try {
			// Set the file name
			String order = Integer.toString(newXml.getOrder());
			// Order becomes a two-character prefix: 7 gives "07", 12 stays "12", and 123 gives
			// "99".
			if (order.length() == 1)
				order = "0" + order;
			else if (order.length() < 1 || order.length() > 2)
				order = "99";
				
			// For order 7, name "Wifi" and version "3", this builds "07-Wifi-03.xml".
			// deleteXmlFile, addXml and readAllXml rebuild the same name.
			final String fileName = order + "-" + newXml.getName() + "-" + formatOrder(newXml.getVersion()) + ".xml";

			// Write the new XML to the specified location
			XmlUtils.writeToFile(resolveXmlFile(fileName).getPath(), inXml);
			// Reached only if the write did not throw; otherwise the default error string is
			// returned.
			addStatus = "OK";
		} catch (Exception e) {
			e.getStackTrace();
		}
		return addStatus;
	}
	
	private boolean deleteXmlFile(final PersistEntry oldXml){
		boolean delStatus = false;
		try{
			// Set the file name
			String order = Integer.toString(oldXml.getOrder());
			if (order.length() == 1)
				order = "0" + order;
			else if (order.length() < 1 || order.length() > 2)
				order = "99";
			
			final String fileName = order + "-" + oldXml.getName() + "-" + formatOrder(oldXml.getVersion()) + ".xml";
			final File file = resolveXmlFile(fileName);
			// File.delete returns false when the file is absent, so a missing file counts as a
			// failed removal.
			delStatus = file.delete();
		}
		catch(Exception e){
			e.getMessage();
		}
		return delStatus;
	}
	
	public String processRequest(XmlDocument inputXml) {
		String retVal;

		// Collects the query tags asked for under the PersistMgr characteristic. Only "Version" is
		// answered.
		final String[] tagsToIgnore = XmlUtils.getParmQueries(inputXml, "PersistMgr");
		final List<String> tagsToIgnoreList = Arrays.asList(tagsToIgnore);

		if (tagsToIgnoreList.contains("Version")) {
			try{				
				final String[] attribValue = new String[] {" "};
				final String[] attributes = new String[] {"Version"};
	
				// A lookup failure or a null versionName both fall through to the catch below,
				// which answers the query with an error.
				final String aVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;		
				attribValue[0] = aVersionName;
				
				if (aVersionName == null)
					throw new Exception ("");
				
				retVal = XmlUtils.answerParmQueries(inputXml, attributes, attribValue);
			} catch (Exception e){
				// Blanks the queried values, then attaches both a characteristic-level and a
				// parm-level error to the returned XML.
				retVal = XmlUtils.addParmError(
						XmlUtils.addCharacteristicError(
								XmlUtils.fillParmQueries(inputXml, tagsToIgnore, new String[] {""}),
								"PersistMgr", "Could not return version"),
						"PersistMgr", "Version", "", "Could not return version");
				Log.e("MxPersistCSPService", "processXmlRequest: sError = " + retVal);
			}
		}
		else 
			retVal = inputXml.toString();

		return retVal;
	}

	public String removeXml(final PersistEntry xmlToDelete) {
    	// Check if the XML is in the database
		String removeStatus = "Error removing XML";
    	try{
	    	PersistEntry dbxml = database.getRecordByName(xmlToDelete.getName());
	    	
	    	// If it is, remove the entry from the database and then, delete the file
	    	if (dbxml != null){
	    		//format the stored version: leading zero if it is a single digit, "01" if the length is outside 1-2
        		String version = formatOrder(dbxml.getVersion());
        		
        		//Only delete the file if it is the same as the one specified by the name & version
        		if(xmlToDelete.getVersion().equals("null") || xmlToDelete.getVersion().equals("") || version.equals(xmlToDelete.getVersion())){ //only delete the file if it is the same version as the one specified by the name
	    	        // The file goes first; the database row is removed only after the file is
	    	        // actually deleted, so a row is never dropped while its file remains.
	    	        if (deleteXmlFile(dbxml)){
	    	        	database.deleteRecord(dbxml);
	    	        	removeStatus = "OK";
	    	        }
	    	        else
	    	        	removeStatus = "Error removing XML file";        
        		}
        		else
        			removeStatus = "Error removing XML. The requested XML has a different version number in the database.";
	    	}
	    	else{
	    		removeStatus = "Error removing XML. The requested XML was not found in the database.";
	    	}
    	}
    	catch (Exception e){
    	}
    	
    	return removeStatus;
	}

	public String addXml(final PersistEntry newXml, XmlDocument inXml) {
		String addStatus;

		try {
			final File dir = new File(storageDir);
			
			// Create the directory, if necessary and error check
			if (!dir.exists() && !dir.mkdirs()) {
				addStatus = "Could not find and create directory";
			}
			else {
				// See if an xml with this name already exists in the db, if it does, replace it
				PersistEntry dbxml =  database.getRecordByName(newXml.getName());
				if (dbxml != null){
					
					// If an xml with this name was found in the DB, remove it then save the new xml & add an 
					// entry in the DB if the xml write was successful; the old xml is read first so that
					// it can be put back if the new one cannot be saved
					String order = Integer.toString(dbxml.getOrder());
					if (order.length() == 1)
						order = "0" + order;
					else if (order.length() > 2)
						order = "99";
					// The old document is read before it is deleted so it can be written back if
					// saving the new one fails. It stays null if the read throws.
					XmlDocument oldXml = null;
					try {
						oldXml = XmlUtils.readFromFile(resolveXmlFile(order + "-" + dbxml.getName() + "-" + formatOrder(dbxml.getVersion()) + ".xml").getPath());
					} catch (Exception e) {}
					if (deleteXmlFile(dbxml)){
						addStatus = saveXmlFile(newXml,inXml);
						if (addStatus.equals("OK")){
							// The record is updated only after the new file is written. A failed
							// save leaves the old record in place.
							database.updateRecord(newXml);
							addStatus = "OK";
						}
						else {
							// Rollback: removes any partial new file, then rewrites the old
							// document under the old record's name.
							deleteXmlFile(newXml);
							saveXmlFile(dbxml, oldXml);
						}
					}
					else
						addStatus = "Error removing the original XML file";
				}
				else{
					// The xml is NOT in teh database so, add a new entry in the database
					addStatus = saveXmlFile(newXml,inXml);
					if (addStatus.equals("OK")){						
						// A new row is inserted only after its file is written; on failure, any
						// partial file is removed instead.
						database.insertRecord(newXml);
						addStatus = "OK";
					}
					else
						deleteXmlFile(newXml);
				}
			}
		} catch (Exception e) {
			// Any exception, including those from the database helper, ends with this generic
			// error.
			addStatus = "Error adding the new XML";
		}

		return addStatus;
	}

	/**
	 * Used for versions despite the name. "3" gives "03", "12" stays "12", and both "" and "1.2.3"
	 * give "01".
	 */
	public String formatOrder(String version){
		if (version.length() == 1) {
			version = "0" + version;
		}
		else if (version.length() > 2 || version.length() < 1){
			version = "01";
		}
		
		return version;
	}

	public boolean isReady() {
		return (database != null);
	}

	/**
	 * The result array matches the length and order of the attributes array. Names other than the
	 * three handled leave their slot null. When the record is missing, only slot 0 carries the
	 * error marker.
	 */
	public String[] getAttributes(String name, String[] attributes) {
		String[] retList = new String[attributes.length];
		PersistEntry xml = database.getRecordByName(name);

		if (xml == null) {
			retList[0] = "ErrorNameNotFound";
		} else {
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i].equalsIgnoreCase("PersistAsVersion")) {
					retList[i] = xml.getVersion();
				} else if (attributes[i].equalsIgnoreCase("PersistAsOrder")) {
					retList[i] = Integer.toString(xml.getOrder());
				} else if (attributes[i].equalsIgnoreCase("PersistIfError")) {
					retList[i] = Integer.toString(xml.getIfError());
				}
			}
		}
		return retList;
	}

	public int insertEntry(PersistEntry entry) {
		PersistEntry dbxml =  database.getRecordByName(entry.getName());
		// Integer.MAX_VALUE signals that no record with this name exists and nothing was written.
		// Otherwise the update's return value is passed back.
		int retVal = Integer.MAX_VALUE;
		
		// only existing records are updated; they keep the order and version that name their file
		if (dbxml != null){
			entry.setOrder(dbxml.getOrder());
			entry.setVersion(dbxml.getVersion());
			retVal = database.updateRecord(entry);
		}
		
		return retVal;
	}
	
	/**
	 * "5" gives 5, "" gives 99, and "123" is first replaced by "99" and gives 99. Non-numeric
	 * input such as "ab" makes parseInt throw, so MAX_VALUE is returned.
	 */
	public int parseOrder(String sOrder){
		int retVal = Integer.MAX_VALUE;
		
		try{
			int order;
			
			if (!sOrder.equals("")){
				
        		if (sOrder.length() < 1 || sOrder.length() > 2){
        			sOrder = "99";
        		}
				
				order = Integer.parseInt(sOrder);
			}
			else
				order = 99;
			retVal = order;
		}
		catch(Exception e){
			e.getMessage();
		}
		
		return retVal;
	}
	
	public List getEntries(){
		return database.getAllRecords();
	}

	public XmlDocument buildEntriesResponse(){
		XmlDocument retVal = null;
		
		try{
			final List entries = getEntries();
			// Passing a typed array makes toArray return a PersistEntry[], so the cast holds if
			// every list element is a PersistEntry.
			final PersistEntry[] persistEntryArray = (PersistEntry[]) entries
					.toArray(new PersistEntry[entries.size()]);
	
			StringBuilder response = new StringBuilder();
			response.append(XmlDocument.startDocument());
			response.append(XmlDocument.openTag("PersistMgr"));
	
			for (int count = 0; count < persistEntryArray.length; count++) {
				response.append(XmlDocument.openTag("persist-details"));
				response.append(XmlDocument.param("PersistAsName", persistEntryArray[count].getName()));
				response.append(XmlDocument.param("PersistAsVersion", persistEntryArray[count].getVersion()));
				response.append(XmlDocument.param("PersistAsOrder", Integer.toString(persistEntryArray[count].getOrder())));
				// Only ifError == 1 is reported as True; every other value reports False.
				if (persistEntryArray[count].getIfError() == 1) {
					response.append(XmlDocument.param("PersistIfError", "True"));
				} else {
					response.append(XmlDocument.param("PersistIfError", "False"));
				}
				response.append(XmlDocument.closeTag());
			}
			response.append(XmlDocument.closeTag());
			response.append(XmlDocument.endDocument());
			retVal = new XmlDocument(response.toString());
		}catch (Exception e){
			e.getMessage();
		}
		
		return retVal;		
	}
	
	/**
	 * The result parallels getEntries by index. A file that cannot be read leaves its slot null
	 * instead of aborting the loop.
	 */
	public XmlDocument[] readAllXml() {
		final List entries = getEntries();
		final int size = entries.size();
		XmlDocument[] xmlArray = new XmlDocument[size];
		
		for (int i = 0; i < entries.size(); i++) {
			String prefix = Integer.toString(((PersistEntry)entries.get(i)).getOrder());
			if (prefix.length() == 1)
				prefix = "0" + prefix;
			else if (prefix.length() < 1 || prefix.length() > 2)
				prefix = "99";
			
			// Builds the same order-name-version name used when saving, without the extension,
			// which is added below.
			final String fileName = prefix + "-" + ((PersistEntry)entries.get(i)).getName() + "-" + formatOrder(((PersistEntry)entries.get(i)).getVersion());
			try {
				xmlArray[i] = XmlUtils.readFromFile(resolveXmlFile(fileName + ".xml").getPath());
			} catch (IOException e) {
				xmlArray[i] = null;
			}
		}
		
		return xmlArray;
	}
}

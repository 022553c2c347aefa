package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlDocumentQuery;
import com.zalvidor.emdk.xml.XmlHelper;
import com.zalvidor.emdk.xml.XmlUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the persisted XML files and their database records.
 */
public class PersistManager extends Activity {

    /**
     * The application context is needed in many places (like reading assets and the package
     * name).
     */
    Context context;

    /**
     * The database of PersistEntry records
     */
    private final XmlRecordDatabase xmlDatabase;

    /**
     * The directory where all persisted XMLs are stored.
     */
    private final String persistDir = File.separator + "enterprise"
            + File.separator + "usr" + File.separator + "persist"
            + File.separator + "mxframework" + File.separator + "persistmgr";

    /**
     * Encryption parameters keyed by CSP/TLC
     */
    public static Map<String, String> cspTlcToEncryptParms = new HashMap<>();

    /**
     * PersistManager default constructor
     *
     * @param con The application context.
     */
    public PersistManager(Context con) {

        context = con;

        File enterpriseUsrPersistDir = new File(persistDir);

        // Make the persist folder if necessary. We want to be really sure we can access
        // this directory,
        // so we will chmod it to rwx for its owner, r-x for all others. First, try to make the
        // directory. This also makes the parent
        // directories if necessary. Then, try to fix permissions. If the directory exists already
        // the
        // permissions should already be set anyway.

        if (!enterpriseUsrPersistDir.exists()) {
            Log.i("MxPersistCSPService", "Making " + persistDir);

            // Create writable directories
            enterpriseUsrPersistDir.mkdirs();

            // First fix the permissions on everything up to our new directory
            enterpriseUsrPersistDir.setExecutable(true, false);
            enterpriseUsrPersistDir.setReadable(true, false);
            enterpriseUsrPersistDir.setWritable(false, false);
            enterpriseUsrPersistDir.setWritable(true, true);
            File enterpriseUsrDir = new File(File.separator + "enterprise"
                    + File.separator + "usr");
            enterpriseUsrDir.setExecutable(true, false);
            enterpriseUsrDir.setReadable(true, false);
            enterpriseUsrDir.setWritable(false, false);
            enterpriseUsrDir.setWritable(true, true);
            File enterprisUsrPersistDir = new File(File.separator + "enterprise"
                    + File.separator + "usr" + File.separator + "persist");
            enterprisUsrPersistDir.setExecutable(true, false);
            enterprisUsrPersistDir.setReadable(true, false);
            enterprisUsrPersistDir.setWritable(false, false);
            enterprisUsrPersistDir.setWritable(true, true);
            File enterpriseUsrPersistMxFrameworkDir = new File(
                    File.separator + "enterprise" + File.separator + "usr"
                            + File.separator + "persist" + File.separator
                            + "mxframework");
            enterpriseUsrPersistMxFrameworkDir.setExecutable(true, false);
            enterpriseUsrPersistMxFrameworkDir.setReadable(true, false);
            enterpriseUsrPersistMxFrameworkDir.setWritable(false, false);
            enterpriseUsrPersistMxFrameworkDir.setWritable(true, true);
            File persistDir = new File(File.separator + "enterprise" + File.separator + "usr"
                    + File.separator + "persist" + File.separator + "mxframework"
                    + File.separator + "persistmgr" + File.separator);
            persistDir.setExecutable(true, false);
            persistDir.setReadable(true, false);
            persistDir.setWritable(false, false);
            persistDir.setWritable(true, true);
        }

        File testFile = new File(
                File.separator + "enterprise" + File.separator + "usr"
                        + File.separator + "persist" + File.separator
                        + "mxframework" + File.separator + "persistmgr"
                        + File.separator + "test.txt");
        boolean enterpriseMounted;
        try {
            enterpriseMounted = testFile.createNewFile();
        } catch (Exception e1) {
            enterpriseMounted = false;
        }
        testFile.delete();

        if (enterpriseMounted) {
            xmlDatabase = new XmlRecordDatabase(context);
        } else {
            xmlDatabase = null;
        }
    }

    /**
     * Save the XML into the persistence directory
     *
     * @param profile XML to store
     * @param doc     represents data in XML format
     * @return OK, on success
     */
    private String saveXmlFile(PersistEntry profile, XmlDocument doc) {

        String sError;

        try {
            String order2digit = Integer.toString(profile.getOrder());
            if (order2digit.length() == 1) {
                order2digit = "0" + order2digit;
            } else if (order2digit.length() < 1 || order2digit.length() > 2) {
                order2digit = "99";
            }

            String profileName = order2digit + "-"
                    + profile.getName() + "-"
                    + padOrderNumber(profile.getVersion()) + ".xml";

            String filename = persistDir + File.separator + profileName;
            File f = new File(filename);
            if (!isInsidePersistDir(f)) {
                return "Error adding XML file";
            }
            XmlUtils.writeToFile(filename, doc);
            f.setExecutable(true, false);
            f.setReadable(true, false);
            f.setWritable(false, false);
            f.setWritable(true, true);

            sError = "OK";
        } catch (Exception e) {
            e.getStackTrace();
            sError = "Error adding XML file";
        }
        return sError;
    }

    /**
     * Delete a persist XML file
     *
     * @param profile The PersistEntry to delete.
     * @return true is successful. False if unsuccessful or an error occurred.
     */
    private boolean deleteXmlFile(PersistEntry profile) {
        boolean successful;
        String order2digit;
        String profileName;

        try {
            order2digit = Integer.toString(profile.getOrder());
            if (order2digit.length() == 1) {
                order2digit = "0" + order2digit;
            } else if (order2digit.length() < 1 || order2digit.length() > 2) {
                order2digit = "99";
            }

            profileName = order2digit + "-" +
                    profile.getName() + "-" +
                    padOrderNumber(profile.getVersion()) +
                    ".xml";

            File profileDir = new File(persistDir, profileName);
            successful = isInsidePersistDir(profileDir) && profileDir.delete();

        } catch (Exception e) {
            e.getMessage();
            successful = false;
        }

        return successful;
    }

    /**
     * Checks that a file resolves to a location inside the persistence directory.
     *
     * @param file The file to check.
     * @return true if the file lies inside the persistence directory.
     */
    private boolean isInsidePersistDir(File file) {
        try {
            String base = new File(persistDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the persist details of a persisted XML
     *
     * @param xmlRequest  input XML request
     * @param xmlResponse input XML response
     * @param xmlName     XML name
     * @return The persist details, an error document if the XML is not found, or null if an
     * error occurred.
     */
    public XmlDocument persistByName(XmlDocument xmlRequest,
                                     XmlDocument xmlResponse, String xmlName) {
        XmlDocument xmlDoc;
        PersistEntry result = xmlDatabase.getRecord(xmlName);
        if (result == null) {
            String errResponse = XmlHelper.addCharacteristicError(xmlResponse,
                    "persist-details", "The XML could not be found").toString();
            String elementWithValErr = XmlDocumentQuery.addParmError(errResponse,
                    "persist-details", "PersistAsName", xmlName, "The XML could not be found");
            xmlDoc = XmlDocumentQuery.replaceElementWith(xmlRequest, "persist-details",
                    elementWithValErr);
        } else {
            try {

                StringBuilder profilesDetails = new StringBuilder();
                profilesDetails.append(XmlDocument.xmlHeader());
                profilesDetails.append(XmlDocument.startTag("PersistMgr"));
                profilesDetails.append(XmlDocument.valueTag("PersistAction", "1"));
                profilesDetails.append(XmlDocument.startTag("persist-details"));
                profilesDetails.append(XmlDocument.valueTag("PersistAsName", result.getName()));
                profilesDetails.append(XmlDocument.valueTag("PersistAsVersion", result.getVersion()));
                profilesDetails
                        .append(XmlDocument.valueTag("PersistAsOrder", Integer.toString(result.getOrder())));

                if (result.getIfError() == 1) {
                    profilesDetails.append(XmlDocument.valueTag("PersistIfError", "true"));
                } else {
                    profilesDetails.append(XmlDocument.valueTag("PersistIfError", "false"));
                }

                profilesDetails
                        .append(XmlDocument.valueTag("ProfileMethod", Integer.toString(result.getProfileMethod())));

                if (result.getProfileData() != null) {
                    profilesDetails.append(XmlDocument.valueTag("ProfileData", result.getProfileData()));
                } else if (result.getProfileFile() != null) {
                    profilesDetails
                            .append(XmlDocument.valueTag("ProfileFile", result.getProfileFile()));
                }

                // End of persist-details
                profilesDetails.append(XmlDocument.endTag());
                // End of PersistMgr
                profilesDetails.append(XmlDocument.endTag());

                if (result.getStatus() == 0) {

                    // Build query
                    profilesDetails.append(XmlDocument.startTag("PersistMgr"));
                    profilesDetails.append(XmlDocument.valueTag("PersistAction", "4"));
                    profilesDetails.append(XmlDocument.startTag("persist-details"));
                    profilesDetails.append(XmlDocument.valueTag("PersistAsName", result.getName()));
                    profilesDetails
                            .append(XmlDocument.valueTag("PersistAsVersion", result.getVersion()));
                    profilesDetails.append(XmlDocument.valueTag("PersistAsOrder",
                            Integer.toString(result.getOrder())));

                    // End of persist-details
                    profilesDetails.append(XmlDocument.endTag());
                    // End of PersistMgr
                    profilesDetails.append(XmlDocument.endTag());
                }

                // End of the document
                profilesDetails.append(XmlDocument.xmlFooter());
                xmlDoc = new XmlDocument(profilesDetails.toString());

            } catch (Exception e) {
                e.getMessage();
                xmlDoc = null;
            }
        }
        return xmlDoc;
    }

    /**
     * Sets the Version value of the request to the package version if requested
     *
     * @param xmlRequest The request to adjust the version on.
     * @return The adjusted request.
     */
    public String resolveVersion(XmlDocument xmlRequest) {

        String resolvedRequest;
        String attributenames[] = XmlHelper.getParmQueries(xmlRequest,
                "PersistMgr");

        if (Arrays.asList(attributenames).contains("Version") == true) {
            try {
                String[] versionNames = {"Version"};
                String[] version = {(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)};
                // A missing version name is treated as an error
                if (version[0] == null) {
                    throw new Exception();
                }
                resolvedRequest = XmlDocumentQuery.replaceValuesInDocument(xmlRequest,
                        versionNames, version);
            } catch (Exception e) {
                resolvedRequest = XmlDocumentQuery.addParmError(
                        XmlHelper.addCharacteristicError(
                                XmlUtils.fillParmQueries(xmlRequest, attributenames,
                                        new String[]{""}),
                                "PersistMgr", "Could not return version"),
                        "Version", "Could not return version");
                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + resolvedRequest);
            }
        } else {
            resolvedRequest = xmlRequest.toString();
        }
        return resolvedRequest;
    }

    /**
     * Checks if profile file is valid
     *
     * @param xmlinitialRequest The initial request which may be included in the error response
     *                          if ProfileFile is not valid.
     * @param profileMethod     The profile method; 2 means a profile file is used.
     * @param profileFileValue ProfileFile value in PersistEntry
     * @return Error string if ProfileFile is not valid; otherwise an empty String
     */
    public String validateProfileFile(XmlDocument xmlinitialRequest,
                                      int profileMethod, String profileFileValue) {
        String sError = "";

        if (profileFileValue == null && profileMethod == 2) {
            sError = XmlHelper.addCharacteristicError(xmlinitialRequest, "PersistMgr",
                    "ProfileFile value is null").toString();
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
        } else if (profileFileValue != null && profileMethod != 2) {
            sError = XmlHelper.addCharacteristicError(xmlinitialRequest, "PersistMgr",
                    "ProfileFile should not be present when ProfileMethod is not 2.").toString();
            sError = XmlDocumentQuery.addParmError(sError, "PersistMgr", "ProfileFile",
                    profileFileValue, "ProfileFile should not be present when ProfileMethod is not 2.");
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
        } else if (profileFileValue != null && profileFileValue.equals("")
                && profileMethod == 2) {
            sError = XmlHelper.addCharacteristicError(xmlinitialRequest, "PersistMgr",
                    "ProfileFile value was not valid.").toString();
            sError = XmlDocumentQuery.addParmError(sError, "PersistMgr", "ProfileFile",
                    profileFileValue, "ProfileFile value was not valid.");
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
        }

        return sError;
    }

    /**
     * Removes an xml profile from the database
     *
     * @param removeProfile XML entry to remove
     * @return OK, on success
     */
    public String removeXml(PersistEntry removeProfile) {

        String db_profile;
        PersistEntry existingProfile;
        String sError = "Error removing XML";
        try {
            existingProfile = xmlDatabase.getRecord(removeProfile.getName());

            if (existingProfile != null) {

                // Version should be 2 digits. Need to pad the version
                db_profile = padOrderNumber(existingProfile.getVersion());

                // A requested version of "null" or "" matches any version
                // in the database

                if (removeProfile.getVersion().equals("null")
                        || removeProfile.getVersion().equals("")
                        || db_profile.equals(removeProfile.getVersion())) {

                    // Delete profile and record
                    if (deleteXmlFile(existingProfile)) {
                        xmlDatabase.deleteRecord(existingProfile);
                        sError = "OK";
                    } else {
                        sError = "Error removing XML file";
                    }
                } else {
                    sError = "Error removing XML. The requested XML has a different "
                            + "version number in the database.";
                }

            } else {
                sError = "Error removing XML. The requested XML was not found in the "
                        + "database.";
            }

        } catch (Exception e) {
            // Any error leaves the current error message
        }

        return sError;
    }

    /**
     * Adds an xml profile to the database
     *
     * @param newProfile XML entry to add to the database
     * @param newProfileXML The XML document to store
     * @return OK on success; error string on failure
     */
    public String addXml(PersistEntry newProfile, XmlDocument newProfileXML) {
        String sError;
        PersistEntry existingProfile;
        try {
            // if the persist directory doesn't exist, create one.
            File profileDir = new File(persistDir);
            if (!profileDir.exists()) {
                if (profileDir.mkdirs() == false) {
                    return "Could not find and create directory";
                }
            }
            existingProfile = xmlDatabase.getRecord(newProfile.getName());

            if (existingProfile != null) {

                // Need to remove the XML file because the version may have changed.
                // The file name gets built using the version number.
                // It cannot be overwritten if the version was changed.
                // The original XML is read first, so that it can be put back if the new one
                // cannot be saved.
                String existingOrder = Integer.toString(existingProfile.getOrder());
                if (existingOrder.length() == 1) {
                    existingOrder = "0" + existingOrder;
                } else if (existingOrder.length() > 2) {
                    existingOrder = "99";
                }
                XmlDocument existingXml = XmlDocumentQuery.readDocument(persistDir + File.separator + existingOrder
                        + "-" + existingProfile.getName() + "-" + padOrderNumber(existingProfile.getVersion()) + ".xml");

                if (deleteXmlFile(existingProfile)) {
                    sError = saveXmlFile(newProfile, newProfileXML);

                    if (sError.equals("OK")) {
                        xmlDatabase.updateRecord(newProfile);
                        sError = "OK";

                    } else {
                        // Rollback existing file if error occurs
                        deleteXmlFile(newProfile);
                        saveXmlFile(existingProfile, existingXml);
                    }

                } else {
                    sError = "Error removing the original XML file";
                }

            } else {

                sError = saveXmlFile(newProfile, newProfileXML);
                if (sError.equals("OK")) {
                    xmlDatabase.insertRecord(newProfile);
                    sError = "OK";
                } else {
                    // Rollback existing file if error occurs
                    deleteXmlFile(newProfile);
                }
            }

        } catch (Exception e) {
            sError = "Error adding the new XML";
        }
        return sError;
    }

    /**
     * Make sure the value is in a 2 digit format
     *
     * @param o The value to pad
     * @return The value (1-2 digits) in a 2 digit format
     */
    public String padOrderNumber(String o) {
        if (o.length() == 1) {
            // Pad with a 0 if less than 2 digits
            o = "0" + o;
        } else if (o.length() > 2 || o.length() < 1) {
            // Default is 01 if neither 1 or 2 digits
            o = "01";
        }
        return o;
    }

    /**
     * Check if the database is available for access
     *
     * @return true if available, false otherwise.
     */
    public boolean isDatabaseAvailable() {
        return xmlDatabase != null;
    }

    /**
     * Gets the requested "persist" attribute for the requested profile name
     *
     * @param profileName   - Profile name
     * @param allAttributes - Array of parmnames
     * @return Array of parm values.
     */
    public String[] getPersistAttributes(String profileName,
                                         String[] allAttributes) {

        String[] allValues = new String[allAttributes.length];
        PersistEntry result = xmlDatabase.getRecord(profileName);
        String errorMessage = "ErrorNameNotFound";

        if (result == null) {
            allValues[0] = errorMessage;
        } else {
            for (int i = 0; i < allAttributes.length; i++) {
                if (allAttributes[i].equalsIgnoreCase("PersistAsVersion")) {
                    allValues[i] = result.getVersion();
                } else if (allAttributes[i].equalsIgnoreCase("PersistAsOrder")) {
                    allValues[i] = Integer.toString(result.getOrder());
                } else if (allAttributes[i].equalsIgnoreCase("PersistIfError")) {
                    allValues[i] = Integer.toString(result.getIfError());
                } else if (allAttributes[i].equalsIgnoreCase("ProfileMethod")) {
                    allValues[i] = Integer.toString(result.getProfileMethod());
                } else if (allAttributes[i].equalsIgnoreCase("ProfileData")) {
                    allValues[i] = result.getProfileData();
                } else if (allAttributes[i].equalsIgnoreCase("ProfileFile")) {
                    allValues[i] = result.getProfileFile();
                }
            }
        }

        return allValues;
    }

    /**
     * Update persist details for the existing profile
     *
     * @param editProfile The new persist details
     * @return Number of database rows changed.
     */
    public int updateEntry(PersistEntry editProfile) {
        int i;
        PersistEntry existingProfile = xmlDatabase.getRecord(editProfile.getName());

        if (existingProfile != null) {
            // Retain profileData, profileFile, and profileMethod, and the order and version that
            // name the XML file
            editProfile.setOrder(existingProfile.getOrder());
            editProfile.setVersion(existingProfile.getVersion());
            editProfile.setProfileData(existingProfile.getProfileData());
            editProfile.setProfileFile(existingProfile.getProfileFile());
            editProfile.setProfileMethod(existingProfile.getProfileMethod());
            i = xmlDatabase.updateRecord(editProfile);
        } else {
            i = Integer.MAX_VALUE;
        }
        return i;
    }

    /**
     * Converts the string order value to an int. Empty or longer than 2 characters gives 99.
     *
     * @param order The order value to parse.
     * @return If error, it will return {@link Integer#MAX_VALUE Integer.MAX_VALUE}
     */
    public int parseOrder(String order) {
        int ret;

        try {

            // if persist order is an empty string, set persist order to default: 99
            if (order.equals("")) {
                order = "99";
            } else if (order.length() < 1 || order.length() > 2) {
                // if persist order is longer than 2 characters, set to default: 99
                order = "99";
            }

            // Set to order integer
            ret = Integer.parseInt(order);

        } catch (Exception e) {
            // order is NaN
            ret = Integer.MAX_VALUE;
            e.getMessage();
        }

        return ret;
    }

    /**
     * Check if Profile data is valid
     *
     * @param xmlinitialRequest The initial request which may be included in the error response
     *                          if ProfileData is not valid.
     * @param profileMethod     The profile method; 1 means profile data is used.
     * @param profileDataValue  ProfileData value in PersistEntry
     * @return Error string. Empty string if valid, error string otherwise.
     */
    public String validateProfileData(XmlDocument xmlinitialRequest,
                                      int profileMethod, String profileDataValue) {
        String sError = "";

        if (profileDataValue == null && profileMethod == 1) {
            sError = XmlHelper.addCharacteristicError(xmlinitialRequest, "PersistMgr",
                    "ProfileData value is null").toString();
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
        } else if (profileDataValue != null && profileMethod != 1) {
            sError = XmlHelper.addCharacteristicError(xmlinitialRequest, "PersistMgr",
                    "ProfileData should not be present when ProfileMethod is not 1.").toString();
            sError = XmlDocumentQuery.addParmError(sError, "PersistMgr", "ProfileData",
                    profileDataValue, "ProfileData should not be present when ProfileMethod is not 1.");
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
        } else if (profileDataValue != null && profileDataValue.equals("")
                && profileMethod == 1) {
            sError = XmlHelper.addCharacteristicError(xmlinitialRequest, "PersistMgr", "ProfileData value was not valid.").toString();
            sError = XmlDocumentQuery.addParmError(sError, "PersistMgr", "ProfileData", profileDataValue,
                    "ProfileData value was not valid.");
            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sError);
        }

        return sError;
    }

    /**
     * Get all PersistEntry from the database.
     *
     * @return All PersistEntry in the database.
     */
    public List getEntries() {
        return xmlDatabase.getAllRecords();
    }

    /**
     * Get a list of the persisted XMLs
     *
     * @return List of persisted XML profiles if successful; null otherwise.
     */
    public XmlDocument listPersistedXmls() {
        XmlDocument xmlDoc;
        try {
            // Get a list of all profiles in the database
            List list = getEntries();
            PersistEntry[] result = (PersistEntry[]) list.toArray(new PersistEntry[list.size()]);

            // Build the profiles into one XML doc
            StringBuilder profilesDetails = new StringBuilder();
            profilesDetails.append(XmlDocument.xmlHeader());

            if (result.length > 0) {
                for (int i = 0; i < result.length; i++) {
                    // Build query
                    profilesDetails.append(XmlDocument.startTag("PersistMgr"));
                    profilesDetails.append(XmlDocument.valueTag("PersistAction", "1"));
                    profilesDetails.append(XmlDocument.startTag("persist-details"));
                    profilesDetails
                            .append(XmlDocument.valueTag("PersistAsName", result[i].getName()));
                    profilesDetails.append(XmlDocument.valueTag("PersistAsVersion", result[i].getVersion()));
                    profilesDetails
                            .append(XmlDocument.valueTag("PersistAsOrder", Integer.toString(result[i].getOrder())));

                    if (result[i].getIfError() == 1) {
                        profilesDetails.append(XmlDocument.valueTag("PersistIfError", "true"));
                    } else {
                        profilesDetails.append(XmlDocument.valueTag("PersistIfError", "false"));
                    }

                    profilesDetails
                            .append(XmlDocument.valueTag("ProfileMethod", Integer.toString(result[i].getProfileMethod())));

                    if (result[i].getProfileData() != null) {
                        profilesDetails.append(XmlDocument.valueTag("ProfileData", result[i].getProfileData()));
                    } else if (result[i].getProfileFile() != null) {
                        profilesDetails.append(XmlDocument.valueTag("ProfileFile", result[i].getProfileFile()));
                    }

                    // End of persist-details
                    profilesDetails.append(XmlDocument.endTag());
                    // End of PersistMgr
                    profilesDetails.append(XmlDocument.endTag());

                    if (result[i].getStatus() == 0) {

                        // Build query
                        profilesDetails.append(XmlDocument.startTag("PersistMgr"));
                        profilesDetails.append(XmlDocument.valueTag("PersistAction", "4"));
                        profilesDetails.append(XmlDocument.startTag("persist-details"));
                        profilesDetails
                                .append(XmlDocument.valueTag("PersistAsName", result[i].getName()));
                        profilesDetails
                                .append(XmlDocument.valueTag("PersistAsVersion", result[i].getVersion()));
                        profilesDetails.append(XmlDocument.valueTag("PersistAsOrder",
                                Integer.toString(result[i].getOrder())));

                        // End of persist-details
                        profilesDetails.append(XmlDocument.endTag());
                        // End of PersistMgr
                        profilesDetails.append(XmlDocument.endTag());
                    }
                }
            } else {
                profilesDetails.append(XmlDocument.elementWithText("PersistMgr", "No persistent XMLs exist."));
            }

            // End of the document
            profilesDetails.append(XmlDocument.xmlFooter());
            xmlDoc = new XmlDocument(profilesDetails.toString());
        } catch (Exception e) {
            e.getMessage();
            xmlDoc = null;
        }

        return xmlDoc;
    }

    /**
     * Loads the table of encryption parameters keyed by CSP/TLC.
     *
     * @param cspEncryptParmsList The parameter lists, separated by '#'.
     * @return True if the table of encryption parameters based on CSP/TLC values is successfully
     * loaded; otherwise false.
     */
    public boolean loadCspEncryptParms(String cspEncryptParmsList) {

        ArrayList<String> cspEncryptPerCspList = new ArrayList<>();

        Log.i("MxPersistCSPService", "createMapCspTlcToEncryptParms: " + cspEncryptParmsList);

        if (cspEncryptParmsList == null) {
            Log.e("MxPersistCSPService", "createMapCspTlcToEncryptParms: " + cspEncryptParmsList);
            return false;
        }

        cspEncryptPerCspList = new ArrayList<>(
                Arrays.asList(cspEncryptParmsList.split("#")));

        if (cspEncryptPerCspList.size() == 0) {
            Log.i("MxPersistCSPService",
                    "createMapCspTlcToEncryptParms: return false - No Encrypt Parm Found!");
            return false;
        }

        cspTlcToEncryptParms.clear();

        for (String csp : cspEncryptPerCspList) {
            ArrayList<String> encryptPerCspParms = new ArrayList<>(
                    Arrays.asList(csp.split(",")));
            String key = new String(
                    encryptPerCspParms.get(0));
            encryptPerCspParms.remove(0);
            cspTlcToEncryptParms.put(key, csp);
        }

        Log.i("MxPersistCSPService",
                "createMapCspTlcToEncryptParms: return true. mMapCspTlcToEncryptParms: "
                        + cspTlcToEncryptParms);

        return true;
    }

    /**
     * Open an asset file
     *
     * @param filename The name of the asset file to return.
     * @return The supplied asset file or null if the file was not able to be read.
     */
    public byte[] readAsset(String filename) {
        byte[] buffer = null;
        try {
            InputStream is = context.getAssets().open(filename);
            buffer = new byte[is.available()];

            BufferedInputStream bufferedStream = new BufferedInputStream(is);
            bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();
        } catch (Exception e) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * Reads the persisted XML files in the order of the database records.
     *
     * @return One document per database record.
     */
    public XmlDocument[] loadPersistedXmls() {

        PersistEntry profile;
        List allRecords = getEntries();
        String orderNo;
        XmlDocument[] allProfiles = new XmlDocument[allRecords.size()];

        for (int i = 0; i < allRecords.size(); i++) {
            orderNo = Integer.toString(((PersistEntry) allRecords.get(i)).getOrder());
            if (orderNo.length() == 1) {
                orderNo = "0" + orderNo;
            } else if (orderNo.length() < 1 || orderNo.length() > 2) {
                orderNo = "99";
            }
            String name = orderNo + "-" + ((PersistEntry) allRecords.get(i)).getName() + "-"
                    + padOrderNumber(((PersistEntry) allRecords.get(i)).getVersion());

            allProfiles[i] = XmlDocumentQuery.readDocument(persistDir + File.separator + name + ".xml");
        }

        return allProfiles;
    }
}

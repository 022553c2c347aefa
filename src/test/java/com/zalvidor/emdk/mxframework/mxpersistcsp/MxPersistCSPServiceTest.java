/*
 * Robolectric tests that drive the persist service through its binder, posing as the framework
 * package, and check its replies, the files it writes and the requests it sends back to the
 * framework. setUp wipes DIR and registers a framework binder under FRAMEWORK_SERVICE that echoes
 * each command, records every invokeWithParams call in sent and answers every query with
 * encryptParms. Each test must call start before sending anything, because start is what sets
 * service and persist. The string helpers build provisioning documents, and a reply containing
 * desc= is how a refusal shows.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalvidor.emdk.mxframework.IMxFramework;
import com.zalvidor.emdk.mxframework.MxFrameworkStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class MxPersistCSPServiceTest {
    static final String FRAMEWORK = "com.zalvidor.emdk.mxframework";
    /**
     * setUp registers the recording binder under this name, so when the service binds to the
     * framework it reaches that binder.
     */
    static final ComponentName FRAMEWORK_SERVICE = new ComponentName(FRAMEWORK, FRAMEWORK + ".MxFrameworkService");
    /**
     * Deleted before every test, so records and files never carry over from one test to the next.
     */
    static final File DIR = new File(MxPersistCSPService.PERSIST_PATH);
    /**
     * A characteristic other than PersistMgr, which gives an add something to persist.
     */
    static final String CLOCK = "<characteristic type=\"Clock\"><parm name=\"TimeZone\" value=\"UTC\"/></characteristic>";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the connect test polls with Thread.sleep while framework calls may
     * still come in off the test thread.
     */
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * Returned for every query; empty by default, and the encryption test sets it before start so
     * the registry it names is in place when the service starts.
     */
    String encryptParms = "";
    MxPersistCSPService service;
    IMxFramework persist;

    @Before
    public void setUp() {
        delete(DIR);
        // Each method returns the command unchanged, so the service sees every document it sends
        // as applied exactly as sent.
        shadowOf(app).setComponentNameAndServiceForBindService(FRAMEWORK_SERVICE, new MxFrameworkStub() {
                    public String invoke(String command) {
                        return command;
                    }

                    public String invokeWithParams(String command, Map params) {
                        // Records the ReapplyByPersistMgr value and the command; a map without
                        // that key gives the prefix "null ", as in "null <wap-provisioningdoc>…".
                        sent.add(params.get("ReapplyByPersistMgr") + " " + command);
                        return command;
                    }

                    public String query(String command) {
                        return encryptParms;
                    }
                });
        // Makes the framework package the default caller; the refusal test switches to another
        // package afterwards.
        callerIs(FRAMEWORK);
    }

    /**
     * listFiles gives null for a plain file or a missing path, so the loop is skipped and only
     * delete runs, which returns false without failing when nothing is there.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    void callerIs(String pkg) {
        // Fixes the calling uid and maps it to pkg, so a lookup of the calling package by uid
        // during a binder call gives pkg.
        ShadowBinder.setCallingUid(10077);
        shadowOf(app.getPackageManager()).setNameForUid(10077, pkg);
    }

    /** Creates and starts the service; without reapply, enabled is cleared as an add clears it. */
    void start(boolean reapply) {
        ServiceController<MxPersistCSPService> controller = Robolectric.buildService(MxPersistCSPService.class).create();
        service = controller.get();
        // Set after create and before startCommand, the order the Javadoc relies on.
        service.enabled = reapply;
        controller.startCommand(0, 1);
        // Runs the main-looper work posted during the start, such as connection callbacks, before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        // Every send goes through this interface, so requests take the same binder path a real
        // caller would.
        persist = MxFrameworkStub.asInterface(service.onBind(new Intent()));
    }

    static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    static String query(String name) {
        return "<parm-query name=\"" + name + "\"/>";
    }

    static String doc(String... characteristics) {
        return "<wap-provisioningdoc>" + String.join("", characteristics) + "</wap-provisioningdoc>";
    }

    static String persistMgr(String action, String... details) {
        // A null action leaves out the PersistAction parm; the query tests and the "PersistAction
        // is missing" case rely on this. persistMgr("2", x) gives a PersistMgr characteristic
        // holding the PersistAction parm with value 2, followed by a persist-details
        // characteristic that wraps x.
        return "<characteristic type=\"PersistMgr\">" + (action == null ? "" : parm("PersistAction", action))
                + "<characteristic type=\"persist-details\">" + String.join("", details) + "</characteristic></characteristic>";
    }

    static String[] details(String name, String order, String... more) {
        // The version "1" sent here comes back as "01", in file names such as 10-clock-01.xml and
        // in list replies; extra parms are appended after PersistIfError.
        List<String> parms = new ArrayList<>(List.of(parm("PersistAsName", name), parm("PersistAsVersion", "1"),
                parm("PersistAsOrder", order), parm("PersistIfError", "true")));
        Collections.addAll(parms, more);
        return parms.toArray(new String[0]);
    }

    String send(String request, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Reads params as name, value pairs: send(r, "ErrorInResults", "1") gives
        // {ErrorInResults=1}. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return persist.invokeWithParams(request, map);
    }

    String add(String name, String order, String... params) throws Exception {
        // An add of action 1 with CLOCK beside the PersistMgr; add("clock", "10") is expected to
        // write 10-clock-01.xml.
        return send(doc(persistMgr("1", details(name, order)), CLOCK), params);
    }

    String action(String action, String name, String order) throws Exception {
        // The tests use action 2 to remove, 3 to enable and 4 to disable; unlike add, these
        // requests carry no PersistIfError.
        return send(doc(persistMgr(action, parm("PersistAsName", name), parm("PersistAsVersion", "1"), parm("PersistAsOrder", order))));
    }

    String list() throws Exception {
        // An empty PersistMgr characteristic asks for the stored records.
        return send(doc("<characteristic type=\"PersistMgr\"/>"));
    }

    static boolean allowed(File file, PosixFilePermission permission) throws Exception {
        // Needs a file system with POSIX attributes; elsewhere getPosixFilePermissions throws
        // UnsupportedOperationException.
        return Files.getPosixFilePermissions(file.toPath()).contains(permission);
    }

    static String stored(String name) throws Exception {
        // Throws NoSuchFileException when the file is missing, which fails the calling test.
        return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void bootCompletedStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver run, so its startService call is what
        // getNextStartedService returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MxPersistCSPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectReappliesEnabledRecordsThenUnbindsAndStops() throws Exception {
        // start(true) keeps enabled set, so the reapply runs once the framework connects.
        start(true);
        add("clock", "10");
        add("wifi", "20");
        // Disables wifi before the reapply, so the loop at the end can check that a disabled
        // record is never reapplied.
        action("4", "wifi", "20");
        // Waits at most 300 × 500 ms, that is 150 seconds, for the service to stop itself after
        // the reapply.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(500);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(service.frameworkConnection));
        String versionQuery = query("Version") + "</characteristic></wap-provisioningdoc>";
        // The version queries carry no ReapplyByPersistMgr param, hence the "null " prefix, one
        // for PersistMgr and one for the Clock characteristic.
        assertTrue(sent.contains("null <wap-provisioningdoc><characteristic type=\"PersistMgr\">" + versionQuery));
        assertTrue(sent.contains("null <wap-provisioningdoc><characteristic type=\"Clock\">" + versionQuery));
        // The last recorded call must be clock's reapply, sent with ReapplyByPersistMgr 1 and
        // carrying its stored TimeZone.
        String reapplied = sent.get(sent.size() - 1);
        assertTrue(reapplied.startsWith("1 ") && reapplied.contains("value=\"clock\"") && reapplied.contains("TimeZone"));
        for (String request : sent) {
            assertFalse(request.contains("value=\"wifi\""));
        }
        String results = stored("MxFrameworkResults.xml");
        assertTrue(results.contains("value=\"clock\"") && results.contains("TimeZone"));
        assertFalse(results.contains("wifi"));
    }

    @Test
    public void aFailedBindLeavesTheOnceOnlyFlagUnset() {
        // Makes bindService fail, so the framework never connects during start.
        shadowOf(app).declareComponentUnbindable(FRAMEWORK_SERVICE);
        start(true);
        // The once-only flag, Exists in Persist_Prefs, must stay false after a failed bind.
        assertFalse(app.getSharedPreferences("Persist_Prefs", 0).getBoolean("Exists", false));
    }

    @Test
    public void anAddBindsTheFrameworkAfterTheOnceOnlyBind() throws Exception {
        // Pre-sets the once-only flag, so start behaves as after a completed first bind, and the
        // first add has to bind the framework itself.
        app.getSharedPreferences("Persist_Prefs", 0).edit().putBoolean("Exists", true).commit();
        start(true);
        add("clock", "10");
        // The second add comes after the bind callback has run, and it must succeed.
        shadowOf(Looper.getMainLooper()).idle();
        String reply = add("clock", "10");
        assertFalse(reply, reply.contains("desc="));
    }

    @Test
    public void emptyPersistMgrListsTheStoredRecords() throws Exception {
        start(false);
        assertTrue(list().contains("No persistent XMLs exist."));
        add("clock", "10");
        String list = list();
        assertTrue(list.contains(parm("PersistAsName", "clock")) && list.contains(parm("PersistAsOrder", "10")));
        // A PersistMgr that is sent alongside another characteristic must not list the records,
        // and the Clock content must still be in the reply.
        String other = send(doc("<characteristic type=\"PersistMgr\"/>", CLOCK));
        assertTrue(other, other.contains("TimeZone") && !other.contains("PersistAsName"));
    }

    @Test
    public void addStoresTheRequestAsAFileAndARecord() throws Exception {
        start(false);
        String reply = add("clock", "10");
        assertFalse(reply, reply.contains("desc="));
        assertTrue(stored("10-clock-01.xml").contains("TimeZone"));
        assertTrue(list().contains(parm("PersistAsName", "clock")));
        // Walks up from the stored file and checks every folder below /enterprise for
        // others-write; /enterprise itself is not checked, and a path that never reaches it would
        // end in a NullPointerException when getParentFile gives null.
        for (File file = new File(DIR, "10-clock-01.xml"); !file.getPath().equals("/enterprise"); file = file.getParentFile()) {
            assertFalse(file.getPath(), allowed(file, PosixFilePermission.OTHERS_WRITE));
        }
        File database = new File(DIR, "persistentXmlRecords");
        // The record database must be neither readable nor writable by others.
        assertFalse(allowed(database, PosixFilePermission.OTHERS_WRITE) || allowed(database, PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void removeDeletesTheFileAndTheRecord() throws Exception {
        start(false);
        add("clock", "10");
        String reply = action("2", "clock", "10");
        assertFalse(reply, reply.contains("desc="));
        assertFalse(new File(DIR, "10-clock-01.xml").exists());
        assertTrue(list().contains("No persistent XMLs exist."));
    }

    @Test
    public void enableClearsTheDisabledMark() throws Exception {
        start(false);
        add("clock", "10");
        action("4", "clock", "10");
        String reply = action("3", "clock", "10");
        assertFalse(reply, reply.contains("desc="));
        // After enable, the list must no longer mark the record with PersistAction 4.
        assertFalse(list().contains(parm("PersistAction", "4")));
    }

    @Test
    public void disableMarksTheRecordInTheList() throws Exception {
        start(false);
        add("clock", "10");
        String reply = action("4", "clock", "10");
        assertFalse(reply, reply.contains("desc="));
        assertTrue(list().contains(parm("PersistAction", "4")));
        // A disable with version 2 and no order must leave the record as it was, still with order
        // 10 and version 01.
        send(doc(persistMgr("4", parm("PersistAsName", "clock"), parm("PersistAsVersion", "2"))));
        String list = list();
        assertTrue(list, list.contains(parm("PersistAsOrder", "10")) && list.contains(parm("PersistAsVersion", "01")));
    }

    @Test
    public void parmQueriesAnswerTheStoredRecord() throws Exception {
        start(false);
        add("clock", "10");
        // Parm queries on a stored name are answered from the record, with version 1 reported as
        // "01".
        String reply = send(doc(persistMgr(null, parm("PersistAsName", "clock"), query("PersistAsOrder"), query("PersistAsVersion"))));
        assertTrue(reply, reply.contains(parm("PersistAsOrder", "10")) && reply.contains(parm("PersistAsVersion", "01")));
        // An empty persist-details asks for every detail of the record, such as the action 1 and
        // PersistIfError true it was added with.
        reply = send(doc(persistMgr(null, parm("PersistAsName", "clock"), "<characteristic type=\"persist-details\"/>")));
        assertTrue(reply, reply.contains(parm("PersistAction", "1")) && reply.contains(parm("PersistIfError", "true")));
        reply = send(doc(persistMgr(null, parm("PersistAsName", "gone"), "<characteristic type=\"persist-details\"/>")));
        assertTrue(reply, reply.contains("The XML could not be found"));
    }

    @Test
    public void versionQueryAnswersTheVersionName() throws Exception {
        start(false);
        String reply = send(doc("<characteristic type=\"PersistMgr\">" + query("Version") + "</characteristic>"));
        // Without a version attribute the request is answered, and the Version query gives 4.4.
        assertTrue(reply, reply.contains(parm("Version", "4.4")));
    }

    @Test
    public void otherCallersAndNewerVersionsAreRefused() throws Exception {
        start(false);
        // A version attribute of 4.5, above the 4.4 reported, is refused.
        String reply = send(doc("<characteristic type=\"PersistMgr\" version=\"4.5\">" + query("Version") + "</characteristic>"));
        assertTrue(reply, reply.contains("desc=\"The DSD version is higher than current supported DSD\""));
        callerIs("com.example.other");
        reply = add("clock", "10");
        assertTrue(reply, reply.contains("desc=\"Caller is Unauthorized\""));
        // The refused caller's add must leave no file behind.
        assertFalse(new File(DIR, "10-clock-01.xml").exists());
    }

    @Test
    public void invalidRequestsGetTheirMessages() throws Exception {
        start(false);
        String name = parm("PersistAsName", "clock");
        String version = parm("PersistAsVersion", "1");
        // Each row pairs a request with the exact desc message expected; many rows send only name
        // and version, so every check before the one each row targets must pass.
        String[][] cases = {
            {doc(persistMgr("1", version)), "PersistAsName value is null"},
            {doc(persistMgr("1", parm("PersistAsName", ""), version)), "PersistAsName value was not valid."},
            {doc(persistMgr("1", name)), "PersistAsVersion value is null"},
            {doc(persistMgr("1", name, parm("PersistAsVersion", ""))), "PersistAsVersion value was not valid."},
            {doc(persistMgr("1", name, version, parm("PersistAsOrder", "ab"))), "PersistAsOrder value was not valid."},
            {doc(persistMgr("1", name, version, parm("PersistIfError", "maybe"))), "PersistIfError value was not valid."},
            {doc(persistMgr("1", name, version)), "PersistIfError value was null."},
            {doc(persistMgr("3", name, version, parm("ProfileMethod", "4"))), "ProfileMethod must be 1, 2, or 3."},
            {doc(persistMgr("3", name, version, parm("ProfileMethod", "x"))), "ProfileMethod is an invalid value."},
            {doc(persistMgr("3", name, version, parm("ProfileMethod", "2"))), "ProfileFile value is null"},
            {doc(persistMgr("3", name, version, parm("ProfileMethod", "2"), parm("ProfileFile", ""))), "ProfileFile value was not valid."},
            {doc(persistMgr("3", name, version, parm("ProfileFile", "/a.xml"))), "ProfileFile should not be present when ProfileMethod is not 2."},
            {doc(persistMgr("3", name, version, parm("ProfileMethod", "1"))), "ProfileData value is null"},
            {doc(persistMgr("3", name, version, parm("ProfileMethod", "1"), parm("ProfileData", ""))), "ProfileData value was not valid."},
            {doc(persistMgr("3", name, version, parm("ProfileData", "x"))), "ProfileData should not be present when ProfileMethod is not 1."},
            {doc("<characteristic type=\"PersistMgr\">" + parm("PersistAction", "1") + "</characteristic>"), "persist-details is missing"},
            {doc(persistMgr(null, name)), "PersistAction is missing"},
            {doc(persistMgr(null, name, query("PersistAsName"))), "PersistAsName cannot be a parm query"},
            {doc(persistMgr(null, parm("PersistAsName", "gone"), query("PersistAsOrder"))), "An XML with the specified name was not found."},
            {doc("<characteristic type=\"PersistMgr\"><characteristic type=\"other\">" + name + "</characteristic></characteristic>"), "Insupported characteristic name"},
            {doc("<characteristic type=\"PersistMgr\">" + parm("PersistAction", "1") + "<characteristic type=\"persist-details\"/><characteristic type=\"persist-details\"/></characteristic>"), "Only one inner characteristic can be supported"},
            {doc(persistMgr("7", name, version)), "Incorrect action"},
        };
        for (String[] c : cases) {
            String reply = send(c[0]);
            // Looks for the whole attribute desc="…", so a message that only starts the same way
            // does not match.
            assertTrue(c[1] + ": " + reply, reply.contains("desc=\"" + c[1] + "\""));
        }
        // InputXML holding only CLOCK leaves nothing to persist besides PersistMgr.
        String reply = add("clock", "10", "InputXML", doc(CLOCK));
        assertTrue(reply, reply.contains("desc=\"No other characteristics to persist were found\""));
        reply = add("clock", "10", "ErrorInResults", "x");
        // A non-numeric ErrorInResults surfaces as a NumberFormatException in the reply text.
        assertTrue(reply, reply.contains("Exception caught java.lang.NumberFormatException"));
        reply = send("<wap-provisioningdoc>");
        // An unclosed document fails to parse, and the reply reports an IllegalArgumentException.
        assertTrue(reply, reply.contains("Exception caught java.lang.IllegalArgumentException"));
        // None of these failed requests may store a record.
        assertTrue(list().contains("No persistent XMLs exist."));
    }

    @Test
    public void errorsInResultsRefuseAnAddUnlessPersistIfErrorIsTrue() throws Exception {
        start(false);
        // PersistIfError is given as "False", capitalised, and with ErrorInResults 1 the add must
        // be refused.
        String refused = send(doc(persistMgr("1", parm("PersistAsName", "clock"), parm("PersistAsVersion", "1"),
                parm("PersistIfError", "False")), CLOCK), "ErrorInResults", "1");
        assertTrue(refused, refused.contains("desc=\"Errors found and PersistIfError is false. XML was not added.\""));
        assertTrue(list().contains("No persistent XMLs exist."));
        // With ErrorInResults 2 and PersistIfError true the same add is stored.
        String reply = add("clock", "10", "ErrorInResults", "2");
        assertFalse(reply, reply.contains("desc="));
        assertTrue(list().contains(parm("PersistAsName", "clock")));
    }

    @Test
    public void profileMethodsStoreDataFileOrInputXml() throws Exception {
        start(false);
        // Escapes < and " so the document fits in an attribute value; XML parsing turns them back,
        // and the file must hold the unescaped document byte for byte.
        String data = doc(CLOCK).replace("<", "&lt;").replace("\"", "&quot;");
        String reply = send(doc(persistMgr("1", details("data", "11", parm("ProfileMethod", "1"), parm("ProfileData", data)))));
        assertFalse(reply, reply.contains("desc="));
        assertEquals(doc(CLOCK), stored("11-data-01.xml"));
        // "&lt;x" decodes to "<x", which is not a well-formed document.
        reply = send(doc(persistMgr("1", details("bad", "12", parm("ProfileMethod", "1"), parm("ProfileData", "&lt;x")))));
        assertTrue(reply, reply.contains("desc=\"Error in decoding the XML.\""));

        // A real file for ProfileMethod 2; its contents must be copied into the stored file
        // unchanged.
        File file = File.createTempFile("profile", ".xml");
        Files.write(file.toPath(), doc(CLOCK).getBytes(StandardCharsets.UTF_8));
        reply = send(doc(persistMgr("1", details("file", "13", parm("ProfileMethod", "2"), parm("ProfileFile", file.getPath())))));
        assertFalse(reply, reply.contains("desc="));
        assertEquals(doc(CLOCK), stored("13-file-01.xml"));
        // Appending ".none" gives a path that does not exist.
        reply = send(doc(persistMgr("1", details("none", "14", parm("ProfileMethod", "2"), parm("ProfileFile", file.getPath() + ".none")))));
        assertTrue(reply, reply.contains("desc=\"XML file to persist was not found.\""));

        // Both characteristics of InputXML, Wifi included, must be stored exactly as given.
        String input = doc(CLOCK, "<characteristic type=\"Wifi\"/>");
        reply = add("input", "15", "InputXML", input);
        assertFalse(reply, reply.contains("desc="));
        assertEquals(input, stored("15-input-01.xml"));
        String list = list();
        // The list must show the file record's method and path side by side.
        assertTrue(list, list.contains(parm("ProfileMethod", "2") + parm("ProfileFile", file.getPath())));
    }

    @Test
    public void registeredParmsAreStoredEncrypted() throws Exception {
        // The registry names the Passphrase parm of the Wifi characteristic.
        encryptParms = "Wifi,Passphrase";
        start(false);
        String wifi = "<characteristic type=\"Wifi\">" + parm("SSID", "office") + parm("Passphrase", "secret") + "</characteristic>";
        send(doc(persistMgr("1", details("wifi", "20")), wifi));
        String stored = stored("20-wifi-01.xml");
        // A parm that is not registered, SSID, stays in plain text.
        assertTrue(stored.contains(parm("SSID", "office")));
        // Captures the stored Passphrase value, which must differ from the plain text.
        Matcher matcher = Pattern.compile("name=\"Passphrase\" value=\"([^\"]+)\"").matcher(stored);
        assertTrue(stored, matcher.find());
        assertNotEquals("secret", matcher.group(1));
        // Decrypts with the PKCS#8 RSA key from the test resources, expecting Base64 of PKCS#1
        // v1.5 ciphertext.
        byte[] key = getClass().getResourceAsStream("/mxcsp.pk8").readAllBytes();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        assertEquals("secret", new String(cipher.doFinal(Base64.getDecoder().decode(matcher.group(1))), StandardCharsets.UTF_8));
    }

    @Test
    public void anAddOfAStoredNameReplacesIt() throws Exception {
        start(false);
        add("clock", "10");
        // The same name with version 2 and order 20 must replace the old file rather than add a
        // second record.
        send(doc(persistMgr("1", parm("PersistAsName", "clock"), parm("PersistAsVersion", "2"), parm("PersistAsOrder", "20"),
                parm("PersistIfError", "true")), CLOCK));
        assertFalse(new File(DIR, "10-clock-01.xml").exists());
        assertTrue(new File(DIR, "20-clock-02.xml").exists());
        String list = list();
        // An equal first and last index means "clock" appears at most once in the list.
        assertEquals(list.indexOf("value=\"clock\""), list.lastIndexOf("value=\"clock\""));
        assertTrue(list.contains(parm("PersistAsVersion", "02")));
    }

    @Test
    public void actionsOnANameThatIsNotStoredFail() throws Exception {
        start(false);
        // Enable and disable of an unknown name give one message, and remove gives another.
        assertTrue(action("3", "gone", "10").contains("desc=\"The XML was not found\""));
        assertTrue(action("4", "gone", "10").contains("desc=\"The XML was not found\""));
        assertTrue(action("2", "gone", "10").contains("desc=\"Error removing XML. The requested XML was not found in the database.\""));
    }

    @Test
    public void anAddThatThePersistManagerReappliesIsNotStoredAgain() throws Exception {
        start(false);
        // An add marked as a persist-manager reapply is applied but must not be stored again.
        String reply = add("clock", "10", "ReapplyByPersistMgr", "1");
        assertFalse(reply, reply.contains("desc="));
        assertTrue(list().contains("No persistent XMLs exist."));
    }
}

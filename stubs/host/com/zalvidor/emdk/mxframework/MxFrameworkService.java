/*
 * Stub: a plain stand-in for the MX framework host app (see README), which this service binds to
 * and which drives it. It is not the framework: its binder answers the registry of parms to
 * encrypt from the system property mx.encryptParms (TLC,parm,parm#TLC,parm; empty by default) and
 * returns each document that it is sent as applied, unchanged. Its main is the program's start,
 * under Robolectric: boot, start, bind, send the request files named on the command line (an
 * argument Name=Value adds that entry to the params of the requests after it), print each reply,
 * then wait for the reapply to end and print MxFrameworkResults.xml.
 */
package com.zalvidor.emdk.mxframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MxFrameworkService {
    static final String PACKAGE = "com.zalvidor.emdk.mxframework";
    static final int FRAMEWORK_UID = 10077;

    /** The framework's binder as this stand-in answers it. */
    public static class FrameworkBinder extends MxFrameworkStub {
        @Override
        public String invoke(String command) {
            return command;
        }

        @Override
        public String invokeWithParams(String command, Map params) {
            return command;
        }

        @Override
        public String query(String command) {
            return command.equals("AllEncryptParms") ? System.getProperty("mx.encryptParms", "") : null;
        }
    }

    public static void main(String[] args) {
        // Robolectric's sandbox has its own class loader: the arguments go in as a property
        System.setProperty("mx.args", String.join("\n", args));
        boolean ok = true;
        for (Failure failure : JUnitCore.runClasses(MxFrameworkService.class).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Looper mainLooper = Looper.getMainLooper();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, PACKAGE + ".MxFrameworkService"), new FrameworkBinder());
        ShadowBinder.setCallingUid(FRAMEWORK_UID);
        shadowOf(application.getPackageManager()).setNameForUid(FRAMEWORK_UID, PACKAGE);

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(mainLooper).idle();
        Intent started = shadowOf(application).getNextStartedService();
        if (started == null) {
            throw new IllegalStateException("BOOT_COMPLETED started no service");
        }
        Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
        shadowOf(mainLooper).idle();
        IMxFramework persist = MxFrameworkStub.asInterface(service.onBind(started));

        Map<String, String> params = new HashMap<>();
        String args = System.getProperty("mx.args", "");
        for (String arg : args.isEmpty() ? new String[0] : args.split("\n")) {
            if (!new File(arg).isFile() && arg.contains("=")) {
                params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                continue;
            }
            String request = new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);
            System.out.println("== " + arg + (params.isEmpty() ? "" : " " + params));
            System.out.println(persist.invokeWithParams(request, new HashMap<>(params)));
            shadowOf(mainLooper).idle();
        }

        System.out.println("== waiting for the reapply (it pauses a minute first)");
        long end = System.currentTimeMillis() + 15 * 60 * 1000;
        while (shadowOf(application).getUnboundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        String results = "/enterprise/usr/persist/mxframework/persistmgr/MxFrameworkResults.xml";
        System.out.println("== " + results);
        System.out.println(new String(Files.readAllBytes(Paths.get(results)), StandardCharsets.UTF_8));
    }
}

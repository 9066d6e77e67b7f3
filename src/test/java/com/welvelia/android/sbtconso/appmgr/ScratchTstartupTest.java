package com.welvelia.android.sbtconso.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.welvelia.android.stubs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTstartupTest {

    static java.util.Set<String> seen = new java.util.HashSet<>();
    private void run(String opts, String... acts) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        System.out.println("######## " + opts);
        try (AppRunner r = AppRunner.start(opts)) {
            System.out.print(r.screen());
            for (Thread t : Thread.getAllStackTraces().keySet()) if (!seen.contains(t.getName())) { seen.add(t.getName()); System.out.println("  thread " + t.getName()); }
            for (String a : acts) {
                if (a.equals("noproxy")) { System.clearProperty("http.proxyHost"); continue; }
                r.act(a);
                System.out.println("== " + a);
                System.out.print(r.screen());
            }
        }
    }

    @Test public void a() {
        for (String sc : System.getProperty("s1", "").split("\\|")) {
            long t = System.currentTimeMillis();
            String[] p = sc.split("#", -1);
            run(p[0], p.length < 2 || p[1].isEmpty() ? new String[0] : p[1].split(";"));
            System.out.println("time " + (System.currentTimeMillis() - t));
        }
    }
}

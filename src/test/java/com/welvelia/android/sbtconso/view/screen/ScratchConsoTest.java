package com.welvelia.android.sbtconso.view.screen;

import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.stubs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** scratch (to be deleted). */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ScratchConsoTest {
    @Test public void a() { run("Ancien123"); }
    @Test public void b() { run("Azerty123"); }
    @Test public void c() { run("Ancien123"); }
    @Test public void d() { run("Azerty123"); }

    private void run(String pw) {
        System.out.println("=== TEST " + pw);
        a.a.a_2.a(new a.a.a_2.a_3() {
            @Override
            protected void a(int p, String tag, String m, Throwable t) {
                System.out.println(System.nanoTime() / 1000000 + " LOG " + Thread.currentThread().getName() + " " + tag + ": " + m + (t != null ? " " + t : ""));
            }
        });
        try (AppRunner r = AppRunner.start("")) {
            System.out.println("=== FLAG checks=" + r.checks() + " launched=" + com.welvelia.android.applicationmanager.registration.AppInfoPrefs.isLaunched(r.activity()));
            ((BusinessConsoActivity) r.activity()).getSessionManager().updateFlag("0612345678", pw, true);
            r.act("back");
            System.out.println("=== AFTERBACK launched=" + com.welvelia.android.applicationmanager.registration.AppInfoPrefs.isLaunched(r.activity()));
            System.out.println("=== FOREGROUND");
            r.act("foreground");
            System.out.println("=== ROUTE " + r.route() + "\n" + r.screen());
        }
    }
}

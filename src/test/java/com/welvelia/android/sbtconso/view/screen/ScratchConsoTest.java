package com.welvelia.android.sbtconso.view.screen;

import com.welvelia.android.stubs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** scratch (to be deleted). */
@RunWith(RobolectricTestRunner.class)
public class ScratchConsoTest {
    @Test
    public void run() {
        a.a.a_2.a(new a.a.a_2.a_3() {
            @Override
            protected void a(int p, String tag, String m, Throwable t) {
                System.out.println("LOG " + tag + ": " + m + (t != null ? " " + t : ""));
                if (t != null) t.printStackTrace(System.out);
            }
        });
        try (AppRunner r = AppRunner.start(System.getProperty("dev", ""))) {
            String flag = System.getProperty("flag", "");
            if (!flag.isEmpty()) {
                ((com.welvelia.android.sbtconso.BusinessConsoActivity) r.activity()).getSessionManager().updateFlag(flag.split(",")[0], flag.split(",")[1], true);
                r.act("back");
                r.act("foreground");
                System.out.println("=== restarted\n" + r.screen());
            }
            for (String a : System.getProperty("acts", "").split(";")) {
                if (a.trim().isEmpty()) continue;
                r.act(a.trim());
                System.out.println("=== " + a + "\n" + r.screen());
            }
        }
    }
}

package com.welvelia.android.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (not a test; its name keeps it out of the test run): runs the app under
 * Robolectric on a French phone screen, with the stand-ins, as AppRunner describes.
 *
 * mvn -q test -Dtest=RunApp -Dapp.args="DEVICE OPTIONS; ACTIONS", items separated by ";".
 * After the start and after each action it prints the screen and writes target/screens/NN-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static final List<String> DEVICE = Arrays.asList("airplane", "wifi", "roaming", "nonetwork", "keep");
    private static final File SCREENS = new File("target/screens");

    @Test
    public void run() {
        StringBuilder device = new StringBuilder();
        List<String> actions = new ArrayList<>();
        for (String item : System.getProperty("app.args", "").split(";")) {
            String a = item.trim();
            if (DEVICE.contains(a) || a.startsWith("sim=") || a.startsWith("clock=") || a.startsWith("server:")) {
                device.append(a).append(';');
            } else if (!a.isEmpty()) {
                actions.add(a);
            }
        }
        File[] old = SCREENS.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        try (AppRunner runner = AppRunner.start(device.toString())) {
            show(runner, 0, "start");
            for (int i = 0; i < actions.size() && !runner.ended(); i++) {
                try {
                    runner.act(actions.get(i));
                } catch (IllegalArgumentException e) {
                    System.out.println("=== " + (i + 1) + ". " + actions.get(i) + ": " + e.getMessage());
                    break;
                }
                show(runner, i + 1, actions.get(i));
            }
        }
    }

    private static void show(AppRunner runner, int n, String action) {
        File png = new File(SCREENS, String.format("%02d-%s.png", n, action.replaceAll("[^A-Za-z0-9]+", "_")));
        runner.screenshot(png);
        System.out.println("=== " + n + ". " + action + "   (" + png.getPath() + ")");
        System.out.print(runner.screen());
    }
}

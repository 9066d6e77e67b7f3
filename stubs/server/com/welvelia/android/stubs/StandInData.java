/*
 * Part of the stand-in for the application's outside services (see StandInServer): the data those
 * services hold, read from stubs/server/data (initapp.txt: what the init-app server knows of the
 * application; accounts.txt: subscriber accounts and their lines). Password changes are kept in
 * memory only; reset() reads the files again.
 */
package com.welvelia.android.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInData {

    /** One subscriber account. */
    static class Account {
        String login;
        String password;
        String profile;
        String provider;
        int billingDay;
        final List<Line> lines = new ArrayList<>();
    }

    /** One line of an account's plan. */
    static class Line {
        String bundleCode;
        String bundleTitle;
        String title;
        String kind;
        String unit;
        double included;
        double consumed;
    }

    private final String baseUrl;
    private final File directory;
    private final Map<String, String> init = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private String passwordPattern = ".+";

    StandInData(String baseUrl) {
        this.baseUrl = baseUrl;
        this.directory = findDirectory();
        reset();
    }

    /** stubs/server/data: the system property standin.data, else under basedir, else the working directory. */
    static File findDirectory() {
        String dir = System.getProperty("standin.data");
        if (dir != null) {
            return new File(dir);
        }
        String basedir = System.getProperty("basedir");
        File candidate = new File(basedir != null ? basedir : ".", "stubs/server/data");
        return candidate.isDirectory() ? candidate : new File("stubs/server/data");
    }

    File getDirectory() {
        return directory;
    }

    /** Reads the data files again, dropping changed passwords and changed settings. */
    public synchronized void reset() {
        init.clear();
        accounts.clear();
        for (String line : read("initapp.txt")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                init.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("{base}", baseUrl));
            }
        }
        for (String line : read("accounts.txt")) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("passwordPattern")) {
                passwordPattern = f[1];
            } else if (f[0].equals("account")) {
                Account a = new Account();
                a.login = f[1];
                a.password = f[2];
                a.profile = f[3];
                a.provider = f[4];
                a.billingDay = Integer.parseInt(f[5]);
                accounts.put(a.login, a);
            } else if (f[0].equals("line")) {
                Line l = new Line();
                l.bundleCode = f[2];
                l.bundleTitle = f[3];
                l.title = f[4];
                l.kind = f[5];
                l.unit = f[6];
                l.included = f[7].isEmpty() ? 0 : Double.parseDouble(f[7]);
                l.consumed = f[8].isEmpty() ? 0 : Double.parseDouble(f[8]);
                accounts.get(f[1]).lines.add(l);
            }
        }
    }

    private List<String> read(String name) {
        try {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(new File(directory, name).toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in data " + name + " in " + directory.getAbsolutePath(), e);
        }
    }

    /** A value of initapp.txt, or null. */
    public synchronized String get(String key) {
        return init.get(key);
    }

    /** Changes a value of initapp.txt for this run (minVersion, blacklistedDevices, clockOffset...). */
    public synchronized void set(String key, String value) {
        init.put(key, value);
    }

    /** Keys and values of initapp.txt starting with prefix, in file order, the prefix removed. */
    synchronized Map<String, String> withPrefix(String prefix) {
        Map<String, String> found = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : init.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                found.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return found;
    }

    synchronized Account account(String login) {
        return login == null ? null : accounts.get(login);
    }

    /** The account whose login and password these are, or null. */
    synchronized Account authenticate(String login, String password) {
        Account a = account(login);
        return a != null && a.password.equals(password) ? a : null;
    }

    synchronized boolean acceptsNewPassword(String password) {
        return password.matches(passwordPattern);
    }

    synchronized void changePassword(Account a, String password) {
        a.password = password;
    }
}

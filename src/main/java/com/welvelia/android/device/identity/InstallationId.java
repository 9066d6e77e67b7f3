/*
 * Gives each installation a random UUID, kept in the file INSTALLATION in the app's private files
 * directory. The first call writes the file if it is absent and then reads it back. The result is
 * cached in a static field, and the synchronized getter keeps two concurrent first calls from both
 * writing the file. I/O failures surface as RuntimeException.
 */
package com.welvelia.android.device.identity;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    @SuppressWarnings("unused")
    private static final String TAG = InstallationId.class.getSimpleName();

    private static String cachedId = null;

    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            try {
                File installation = new File(context.getFilesDir(),
                        "INSTALLATION");
                if (!installation.exists()) {
                    writeInstallationId(installation);
                }
                cachedId = readFile(installation);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return cachedId;
    }

    private static String readFile(File f) throws IOException {
        RandomAccessFile file = new RandomAccessFile(f, "r");
        // The whole file content is the ID, so its length is cast to int, and an empty file gives
        // an empty ID.
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();

        return new String(bytes);
    }

    private static void writeInstallationId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String iid = UUID.randomUUID().toString();
        out.write(iid.getBytes());
        out.close();
    }
}

/*
 * Returns one id per app installation. The first call reads the INSTALLATION file in the app's
 * files directory, writes a random UUID there if the file is absent, and caches the text in sId.
 * Later calls return the cache, and synchronized stops two first calls from both writing the file.
 */
package com.lorvara.apiwrapper;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id for this installation of the app, made on first use and kept in the app's files.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sId;

    public synchronized static String id(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    try (FileOutputStream out = new FileOutputStream(installation)) {
                        out.write(UUID.randomUUID().toString().getBytes());
                    }
                }
                try (RandomAccessFile in = new RandomAccessFile(installation, "r")) {
                    byte[] bytes = new byte[(int) in.length()];
                    in.readFully(bytes);
                    sId = new String(bytes);
                }
            } catch (IOException e) {
                // An I/O failure leaves sId null, so the next call tries the file again.
                throw new RuntimeException(e);
            }
        }
        return sId;
    }
}

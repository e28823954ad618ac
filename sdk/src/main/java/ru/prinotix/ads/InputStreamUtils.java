/*
 * Collects every byte first and decodes only once at the end, so a UTF-8 character split across
 * two 8 KB reads still decodes correctly. An empty stream gives an empty string, and the stream is
 * closed even when reading fails.
 */
package ru.prinotix.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String toString(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}

/*
 * Reads and writes whole UTF-8 text files in the app's private storage. readFile turns any IO
 * error, including a missing file, into an empty string, and writeFile replaces the file's content
 * and only logs failures.
 */
package com.garlator.dyrz.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * The text of a file in the app's private files; empty when there is none.
     */
    public static String readFile(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeFile(Context context, String name, String text) {
        // MODE_PRIVATE overwrites rather than appends, so each write replaces the previous
        // content, such as the earlier photo.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

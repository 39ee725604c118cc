/*
 * Small helpers that read a whole stream as UTF-8 text from raw resources, assets or content URIs,
 * plus a step that decrypts a config into text. readFromAsset and readTextUri swallow failures and
 * return an empty string, so callers cannot tell a failed read from an empty source.
 */
package com.elnero.onespinnervar1.utils;

import android.content.Context;
import android.net.Uri;

import com.elnero.onespinnervar1.config.AESCrypt;
import com.elnero.onespinnervar1.config.Remotes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static String read(InputStream in) throws IOException {
        // The try-with-resources closes the stream the caller passed in.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once, so a multibyte character split across
            // two buffer reads is not broken.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String readFromRaw(Context context, int resId) throws IOException {
        return read(context.getResources().openRawResource(resId));
    }

    public static String readFromAsset(Context context) {
        try {
            // Always reads the asset named config.json.
            return read(context.getAssets().open("config.json"));
        } catch (IOException e) {
            return "";
        }
    }

    public static String readTextUri(Context context, Uri uri) {
        try {
            return read(context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            return "";
        }
    }

    // a config as served or imported is encrypted with the app key; plain JSON passes as it is
    public static String showJson(String text) {
        try {
            // Any failure, whatever its cause, returns the input unchanged.
            return AESCrypt.decrypt(Remotes.i, text);
        } catch (Exception e) {
            return text;
        }
    }
}

package com.elnero.onespinnervar1.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {
    // data: Base64 of a 16-byte IV followed by AES-256-CBC (PKCS5) cipher text, the key being SHA-256 of the pass phrase
    public static String decrypt(String key, String data) throws GeneralSecurityException {
        byte[] raw;
        try {
            raw = Base64.getMimeDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted config", e);
        }
        if (raw.length < 32) {
            throw new GeneralSecurityException("Not an encrypted config");
        }
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(raw, 0, 16));
        return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
    }
}

/*
 * Caches Serializable values on disk, one file per key, under a single process-wide instance that
 * is created on first use. Each file holds an expiry time in milliseconds followed by the
 * serialized object. put writes both. getAsObject checks the time before it reads the object, and
 * it deletes the file when the entry has expired or cannot be read. Every public method is
 * synchronized on the one instance, so calls from different threads of the process do not
 * interleave.
 */
package com.quasavo.mtestm.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Serializable objects kept as files in the app's cache folder, each with its own lifetime.
 */
public class ACache {

    private static ACache sInstance;

    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        // The result is ignored; mkdirs also returns false when the folder already exists.
        mDir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        if (sInstance == null) {
            sInstance = new ACache(new File(context.getCacheDir(), "ACache"));
        }
        return sInstance;
    }

    /**
     * Stores the value for saveTimeSeconds; a failed write leaves no entry.
     */
    public synchronized void put(String key, Serializable value, int saveTimeSeconds) {
        File file = fileOf(key);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                // The expiry is written first so a read can decide before it deserializes
                // anything. A 60-second entry written at time T ms stores T + 60000. The 1000L
                // keeps the product in long arithmetic.
                out.writeLong(System.currentTimeMillis() + saveTimeSeconds * 1000L);
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * The stored value, or null when there is none, it expired or it cannot be read.
     */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                if (in.readLong() < System.currentTimeMillis()) {
                    file.delete();
                    return null;
                }
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // Returns false when the key has no file.
        return fileOf(key).delete();
    }

    private File fileOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The file name is the key's MD5 written as 32 zero-padded lowercase hex digits, so
            // any key gives a fixed-length valid name and equal keys share one file.
            return new File(mDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

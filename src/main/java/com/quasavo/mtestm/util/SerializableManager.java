/*
 * Saves, loads and deletes one Java-serialized object at the file path given by fileName. Failures
 * are printed and swallowed rather than thrown to the caller.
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

public class SerializableManager {

    /**
     * 将对象序列化到文件中
     * @param <T> 泛型T
     */
    public static <T extends Serializable> void saveSerializable(Context context,T object,String fileName) {
        // A failed open or write prints the stack trace. The finally block closes any stream still
        // open on that path.
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File f=new File(fileName);

            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (oos != null) oos.close(); } catch (IOException ignored) { }
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
        }
    }
    /**
     * Returns null when the file is missing or unreadable, or holds an unknown class. The cast is
     * unchecked, so a different stored type fails with ClassCastException where the caller assigns
     * the result.
     */
    public static <T extends Serializable> T readSerializable(Context context,String fileName){
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        T object=null;
        try {
            File f=new File(fileName);
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            object=(T)ois.readObject();
            ois.close();
            fis.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try { if (ois != null) ois.close(); } catch (IOException ignored) { }
            try { if (fis != null) fis.close(); } catch (IOException ignored) { }
        }
        return object;
    }
    public static void removeSerializable(Context context,String fileName){
        // The boolean from delete is ignored, so a missing file is not reported.
        new File(fileName).delete();
    }
}

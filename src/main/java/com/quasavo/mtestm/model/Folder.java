/*
 * Serializable pair of an id and a name, set by the constructor and read through getters. Its
 * hooks stream both strings after the default data.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Folder implements Serializable {

    String mId;
    String mName;

    public Folder(String id, String name) {
        mId = id;
        mName = name;
    }

    public String id() {
        return mId;
    }

    public String name() {
        return mName;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();
        out.writeObject(mId);
        out.writeObject(mName);
    }

    /**
     * Reads the id and then the name, the same order writeObject writes them; swapping either side
     * would exchange the two values on restore.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        mId = (String) in.readObject();
        mName = (String) in.readObject();
    }
}

/*
 * Serializable holder for a list of ChooseQuestionSection entries plus a title, search text, mode
 * and searched count. The two private hooks append these values after the default data in one
 * fixed order.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ChooseQuestionModel implements Serializable {

    public ArrayList<ChooseQuestionSection> list;
    public String title;
    public String searchText;
    public int mode;
    public int searchedCount;

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();
        out.writeObject(list);
        out.writeObject(title);
        out.writeObject(searchText);
        out.writeInt(mode);
        out.writeInt(searchedCount);
    }

    /**
     * The reads must match writeObject exactly: list, title, searchText, then the two ints; any
     * mismatch corrupts the restored fields.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        // This cast is unchecked, so element types are not verified here; a list holding other
        // objects would fail only when its elements are used.
        list = (ArrayList<ChooseQuestionSection>) in.readObject();
        title = (String)in.readObject();
        searchText = (String)in.readObject();
        mode = in.readInt();
        searchedCount = in.readInt();
    }
}

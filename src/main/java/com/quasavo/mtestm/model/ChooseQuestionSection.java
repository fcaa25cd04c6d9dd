/*
 * Serializable description of one section: a title, a question count, a random count and a seqFrom
 * to seqTo range. Its hooks write the title and then four ints after the default data.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ChooseQuestionSection implements Serializable {

    public String title;
    public int questionsCount;
    public int randomCount;
    public int seqFrom;
    public int seqTo;

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();
        out.writeObject(title);
        out.writeInt(questionsCount);
        out.writeInt(randomCount);
        out.writeInt(seqFrom);
        out.writeInt(seqTo);
    }

    /**
     * Reads must mirror the writes: title, questionsCount, randomCount, seqFrom, seqTo. Reordering
     * either method on its own shifts each int into the wrong field.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        title = (String)in.readObject();
        questionsCount = in.readInt();
        randomCount = in.readInt();
        seqFrom = in.readInt();
        seqTo = in.readInt();
    }
}

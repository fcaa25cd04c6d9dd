/*
 * Holds an id, a title, an image URL and a web URL, with Java serialization hooks. The constructor
 * fills all four fields and the getters expose them. writeObject streams the strings after the
 * default field data in one fixed order, and readObject reads them back in that same order.
 */
package com.quasavo.mtestm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Carousel implements Serializable {

    String mId;
    String mTitle;
    String mWebUrl;
    String mImageUrl;

    /**
     * Arguments run id, title, imageUrl, webUrl, so swapping the last two at a call site still
     * compiles, because both are Strings.
     */
    public Carousel(String id, String title, String imageUrl, String webUrl) {
        mId = id;
        mTitle = title;
        mWebUrl = webUrl;
        mImageUrl = imageUrl;
    }

    public String id() {
        return mId;
    }

    public String title() { return mTitle; }

    public String webUrl() {
        return mWebUrl;
    }

    public String imageUrl() {
        return mImageUrl;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();
        out.writeObject(mId);
        out.writeObject(mTitle);
        out.writeObject(mWebUrl);
        out.writeObject(mImageUrl);
    }

    /**
     * Reads id, title, webUrl, then imageUrl, which mirrors writeObject; changing the order in
     * only one of the two methods would mix up the values on restore.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        mId = (String) in.readObject();
        mTitle = (String) in.readObject();
        mWebUrl = (String)in.readObject();
        mImageUrl = (String)in.readObject();
    }
}

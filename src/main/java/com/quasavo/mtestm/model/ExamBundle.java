/*
 * Serializable snapshot of a bundle, with each field copied from an MTOBundle accessor at
 * construction. The fields are public, so callers read them and may change them directly. Nothing
 * here refreshes them from the source object afterwards.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOBundle;

import java.io.Serializable;
import java.util.Date;

public class ExamBundle implements Serializable {

    public String Id;
    public boolean isEditing;
    public boolean isPrivate;
    public String author;
    public String authorId;
    public int status;
    public String title;
    public String desc;
    public String logoUrl;
    public int priceTierId;
    public String priceTitle;
    public boolean isVipFree;
    public boolean purchased;
    public int downloaded;
    public int favorited;
    public Date created;
    public Date modified;

    /**
     * bundleInfo must be non-null, otherwise the first accessor call throws NullPointerException.
     * created and modified hold whatever Date references the accessors return.
     */
    public ExamBundle(MTOBundle bundleInfo) {
        Id = bundleInfo.Id();
        isEditing = bundleInfo.isEditing();
        isPrivate = bundleInfo.isPrivate();
        author = bundleInfo.author();
        authorId = bundleInfo.authorId();
        status = bundleInfo.status();
        title = bundleInfo.title();
        desc = bundleInfo.desc();
        logoUrl = bundleInfo.logoUrl();
        priceTierId = bundleInfo.priceTierId();
        priceTitle = bundleInfo.priceTitle();
        isVipFree = bundleInfo.isVipFree();
        purchased = bundleInfo.purchased();
        downloaded = bundleInfo.downloaded();
        favorited = bundleInfo.favorited();
        created = bundleInfo.created();
        modified = bundleInfo.modified();
    }
}

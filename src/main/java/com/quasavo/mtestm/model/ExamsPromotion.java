/*
 * Serializable promotion record with an id, a title, a description, a banner URL and four color
 * strings. The constructor copies each of these from an MTOExamsPromotion accessor.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOExamsPromotion;

import java.io.Serializable;

public class ExamsPromotion implements Serializable {

    public String promotionId;
    public String title;
    public String description;
    public String bannerUrl;
    public String backgroundColor;
    public String darkTextColor;
    public String lightTextColor;
    public String dividerLineColor;

    /**
     * info must be non-null. The color strings are stored as given, with no parsing or validation
     * here.
     */
    public ExamsPromotion(MTOExamsPromotion info) {
        promotionId = info.promotionId();
        title = info.title();
        description = info.description();
        bannerUrl = info.bannerUrl();
        backgroundColor = info.backgroundColor();
        darkTextColor = info.darkTextColor();
        lightTextColor = info.lightTextColor();
        dividerLineColor = info.dividerLineColor();
    }
}

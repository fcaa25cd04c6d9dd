/*
 * Read-only serializable copy of one payment record. The constructor takes each value from an
 * MTOPayDetail, and the private fields are exposed only through getters, so nothing changes them
 * after construction.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOPayDetail;

import java.io.Serializable;
import java.util.Date;

public class PayDetail
        implements Serializable {
    public PayDetail(MTOPayDetail localModel) {
        Id = localModel.Id();
        summary = localModel.summary();
        tradeType = localModel.tradeType();
        payMethod = localModel.payMethod();
        osType = localModel.osType();
        // The int amount is kept next to the separate localizedAmount string; neither is computed
        // from the other here.
        amount = localModel.amount();
        localizedAmount = localModel.localizedAmount();
        created = localModel.created();
    }

    public String Id() { return this.Id; }

    public String summary() { return this.summary; }

    public int tradeType() { return this.tradeType; }

    public int payMethod() { return this.payMethod; }

    public int osType() { return this.osType; }

    public int amount() { return this.amount; }

    public String localizedAmount() { return this.localizedAmount; }

    public Date created() { return this.created; }

    private String Id;
    private String summary;
    private int tradeType;
    private int payMethod;
    private int osType;
    private int amount;
    private Date created;
    private String localizedAmount;
}

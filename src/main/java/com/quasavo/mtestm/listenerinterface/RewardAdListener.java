/*
 * Four no-argument callbacks for a reward ad's success, load, close and failure.
 */
package com.quasavo.mtestm.listenerinterface;

public interface RewardAdListener {
    
    void onADRewardSuccess();
    void onADRewardLoaded();
    void onADRewardClose();
    void onADRewardFailed();
}

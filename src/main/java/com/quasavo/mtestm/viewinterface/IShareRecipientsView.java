/*
 * Delivers ShareRecipient contacts, the first page as an ArrayList and later pages as arrays, with
 * thumbnail paths keyed by userId.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ShareRecipient;

import java.util.ArrayList;

public interface IShareRecipientsView extends IBaseView {
    void showContacts(ArrayList<ShareRecipient> orderedContacts);

    void loadMoreCompleted(ShareRecipient[] contacts);

    void loadThumbnailCompleted(int userId, String localPath);
}

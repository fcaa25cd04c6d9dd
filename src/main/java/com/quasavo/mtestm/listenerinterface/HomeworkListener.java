/*
 * Three callbacks: update and delete carry the affected GroupHomework, while hand-in success
 * carries no argument.
 */
package com.quasavo.mtestm.listenerinterface;

import com.quasavo.mtestm.model.GroupHomework;

public interface HomeworkListener {
    
    void onHomeworkUpdated(GroupHomework homework);
    void onHomeworkDeleted(GroupHomework homework);
    void onHomeworkHandedInSuccess();
}

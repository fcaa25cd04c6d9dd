/*
 * Serializable set of four int level defaults, each starting at 0.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;

public class ExamLevelDefaultProp implements Serializable {
    
    public int answerMode;
    public int questionDuration;
    public int levelDuration;
    public int rankMode;

    {
        // Runs on every constructor path; a deserialized instance takes its values from the stream
        // instead.
        answerMode = 0;
        questionDuration = 0;
        levelDuration = 0;
        rankMode = 0;
    }
}

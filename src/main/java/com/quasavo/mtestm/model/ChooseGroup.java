/*
 * Mutable holder pairing a group id and a name with a selection flag.
 */
package com.quasavo.mtestm.model;

public class ChooseGroup {

    public String groupId;
    public String groupName;
    public boolean isChoose;
}

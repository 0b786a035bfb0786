/*
 * Every getter returns a fixed value: false for the two flags, and null for each string.
 */
package com.intsig.idcardscan.sdk;

import java.io.Serializable;

/**
 * Stand-in for the ID-card engine's result: what recognition read. The stand-in engine reads
 * nothing, so it never makes one.
 */
public class ResultData implements Serializable {
    public boolean isFront() {
        return false;
    }

    public String getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getSex() {
        return null;
    }

    public String getNational() {
        return null;
    }

    public String getBirthday() {
        return null;
    }

    public String getAddress() {
        return null;
    }

    public String getIssueauthority() {
        return null;
    }

    public String getValidity() {
        return null;
    }

    public String getAvatarPath() {
        return null;
    }

    public String getIdShotsPath() {
        return null;
    }

    public String getOriImagePath() {
        return null;
    }

    public String getTrimImagePath() {
        return null;
    }

    public boolean isComplete() {
        return false;
    }
}

/*
 * Mutable holder for one string value with a getter and setter.
 */
package com.sylarix.network.beans;

public class SHA1Bean {


    private String sha1Str;

    public String getSha1Str() {
        return sha1Str;
    }

    public void setSha1Str(String sha1Str) {
        this.sha1Str = sha1Str;
    }
}

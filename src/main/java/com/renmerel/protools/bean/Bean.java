/*
 * Plain data holder pairing an image id with an item URL and an image name.
 */
package com.renmerel.protools.bean;

public class Bean {

    public Integer imgId;
    public String itemUrl;
    public String imgName;

}

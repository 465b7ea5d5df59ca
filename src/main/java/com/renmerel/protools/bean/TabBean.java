/*
 * Holds a tab's display name and the flag ContentFragment sends as its recipe class id.
 */
package com.renmerel.protools.bean;

/**
 * 导航tab
 */
public class TabBean  {

    public String tabName;
    public String tabFlag;

}

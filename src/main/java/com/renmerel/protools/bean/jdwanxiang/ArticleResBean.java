/*
 * Response envelope with code, message, charge flag and an ArticleResultRes result.
 */
package com.renmerel.protools.bean.jdwanxiang;

public class ArticleResBean {

    public String code;
    public String msg;
    public ArticleResultRes result;
    public boolean charge;

}

/*
 * Response envelope with reason, error code and result list, plus a separate code and message.
 */
package com.renmerel.protools.bean.juhe;

public class ArticleResBean {

    public String reason;
    public ArticleBase result;
    public int error_code;

    public int code;
    public String msg;

}

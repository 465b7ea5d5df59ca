/*
 * One news item with title, date, category, author, link, thumbnail and unique key.
 */
package com.renmerel.protools.bean.juhe;

public class Article{

    public String title;
    public String date;
    public String category;
    public String author_name;
    public String url;
    public String thumbnail_pic_s;
    public String uniquekey;

}

/*
 * Wraps the list of Article entries carried in a response's result.
 */
package com.renmerel.protools.bean.juhe;

import java.util.List;

public class ArticleBase{
    public List<Article> data;
}

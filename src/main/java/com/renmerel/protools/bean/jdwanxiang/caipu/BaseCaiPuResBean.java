/*
 * Gson target for the recipe-by-class response. An outer code and message wrap a status result,
 * which wraps one page (total, num, list) of recipes, each with its ingredients and steps. Every
 * level is Serializable, so ContentFragment can put a single recipe into a Bundle for
 * DetailFragment2.
 */
package com.renmerel.protools.bean.jdwanxiang.caipu;

import java.io.Serializable;
import java.util.List;

public class BaseCaiPuResBean implements Serializable{

    public String code;
    public String msg;
    public CaiPuRes result;
    public boolean charge;

    public class CaiPuRes implements Serializable{

        /**
         * Status of the inner result; ContentFragment checks the outer code and the nested result.
         */
        public int status;
        public String msg;
        public CaiCai result;

        public class CaiCai implements Serializable{

            /**
             * Total recipes in the class; ContentFragment stops paging once its start offset
             * reaches this value.
             */
            public int total;
            /**
             * Number of recipes in this page; ContentFragment adds it to the next start offset.
             */
            public int num;
            public List<CaiCaiPu> list;

            public class CaiCaiPu implements Serializable{

                public String name;
                public int classid;
                public String peoplenum;
                /**
                 * Holds markup, which DetailFragment2 renders with Html.fromHtml.
                 */
                public String content;
                public List<Material> material;
                public String cookingtime;
                public String preparetime;
                public List<CaiProcess> process;
                public String pic;
                public int id;
                public String tag;

                public class Material implements Serializable{

                    public String amount;
                    public String mname;
                    public int type;
                }

                public class CaiProcess implements Serializable{

                    /**
                     * Step text with markup, rendered with Html.fromHtml in DetailFragment2.
                     */
                    public String pcontent;
                    public String pic;
                }
            }
        }
    }
}

/*
 * Shows one recipe class as a list that loads more as it scrolls: each page is fetched over HTTP
 * with OkHttp, parsed by Gson and appended to a BaseQuickAdapter. getInstance stores the tab flag
 * in the arguments. onActivityCreated reads that flag as the class id, wires the adapter and
 * requests the first page. The load-more listener then requests more pages while nextStart is
 * below total. Network callbacks run off the main thread, so all adapter and Toast calls are
 * posted through a Handler. Each successful raw response is also saved in SharedPreferences under
 * the tab flag, and tapping a row opens the detail screen with that recipe.
 */
package com.renmerel.protools.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renmerel.protools.R;
import com.renmerel.protools.bean.TabBean;
import com.renmerel.protools.bean.jdwanxiang.caipu.BaseCaiPuResBean;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ContentFragment extends Fragment {

    private RecyclerView contentList;
    private View view;
    private Gson gson;
    private BaseQuickAdapter<BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu, BaseViewHolder> adapter;
    private SharedPreferences sharedPreferences;
    /**
     * Page size, sent as num; onDestroyView resets this and the paging fields below so a recreated
     * view starts again from offset 0.
     */
    private int pageLength = 20;
    /**
     * Start offset of the next page; it advances by the num the server returns, not by pageLength.
     */
    private int nextStart = 0;
    private int currentLength = 0;
    /**
     * Starts at 20 so the first load-more check passes before the server's total is known; each
     * success replaces it with the real total.
     */
    private int total = 20;
    private String tabFlag;
    /**
     * Created in onCreateView on the main thread, so runnables posted from network callbacks run
     * there.
     */
    private Handler handler;

    /**
     * Passes the flag through the fragment arguments under topKey, so it survives recreation;
     * onActivityCreated reads it back.
     */
    public  static ContentFragment getInstance(TabBean tabBean) {
        ContentFragment contentFragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("topKey", tabBean.tabFlag);
        contentFragment.setArguments(bundle);
        return contentFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_content, container, false);
        contentList = view.findViewById(R.id.recycleview);
        gson = new Gson();
        handler = new Handler();
        // Private store where getRecipes keeps the latest successful response for each tab.
        sharedPreferences = getContext().getSharedPreferences("content", Context.MODE_PRIVATE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tabFlag = getArguments().getString("topKey");
        contentList.setLayoutManager(new LinearLayoutManager(getContext()));
        contentList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Starts with an empty list; rows arrive only through addData in getRecipes.
        adapter = new BaseQuickAdapter<BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu, BaseViewHolder>(R.layout.fragment_list_item2,new ArrayList<>()) {
            @Override
            protected void convert(BaseViewHolder helper, final BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu item) {
                // Glide is bound to this fragment, so image loads follow its lifecycle.
                Glide.with(ContentFragment.this).load(item.pic).into((ImageView) helper.getView(R.id.article_img));
                helper.setText(R.id.article_title,item.name);
                helper.setText(R.id.article_date,String.format("烹饪时间:%s",item.cookingtime));
                helper.setText(R.id.article_author,String.format("准备时间:%s",item.preparetime));
                helper.getView(R.id.article_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares the recipe's tag text, not its name or a link.
                        share(item.tag);
                    }
                });
            }
        };
        contentList.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Example: with total 35, after a first page of num 20, nextStart is 20 < 35, so
                // another page is fetched; after a second page of 15, nextStart is 35, which is
                // not below 35, so the list reports the end.
                if(nextStart<total) {
                    getRecipes();
                }else {
                    adapter.loadMoreEnd();
                }
            }
        },contentList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Bundle bundle = new Bundle();
                // The whole row recipe is passed as a Serializable, so the detail screen needs no
                // second request.
                BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu data = (BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu) adapter.getData().get(position);
                bundle.putSerializable("data",data);
                Navigation.findNavController(view).navigate(R.id.detail_fragment,bundle);
            }
        });
        // First page only; later pages come solely from the load-more listener.
        getRecipes();
    }

    public void getRecipes(){
        // Uses the tab flag as classid, nextStart as start and pageLength as num; the first call
        // asks for start=0 and num=20.
        String s = String.format("https://way.jd.com/jisuapi/byclass?classid=%s&start=%s&num=%s&appkey=%s",tabFlag,nextStart, pageLength,"YOUR_APPKEY");
        OkHttpClient okHttpClient = new   OkHttpClient();
        final Request request = new Request.Builder()
                .url(s)
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue runs the request on OkHttp's own threads, so neither callback may touch views
        // directly.
        call.enqueue(new Callback() {
            // Reached on network errors and also, through the call below, on unparseable JSON.
            @Override
            public  void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the footer's loading state as failed instead of leaving it
                        // spinning.
                        adapter.loadMoreFail();
                        Toast.makeText(getContext(),"获取信息失败了",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public  void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once; this one string is both parsed and cached.
                String json = response.body().string();
                final BaseCaiPuResBean caiPuResBean;
                try {
                    caiPuResBean = gson.fromJson(json, BaseCaiPuResBean.class);
                } catch (JsonParseException e) {
                    // Malformed JSON takes the same failure path as a network error.
                    onFailure(call, new IOException(e));
                    return;
                }
                // Success is "10000" with a nested result; an inner error has none.
                if (caiPuResBean.code.equals("10000") && caiPuResBean.result.result != null) {
                    // The latest page's raw JSON overwrites the previous entry for this tab.
                    sharedPreferences.edit().putString(tabFlag,json).apply();
                    // These fields are set on the network thread before the post, so the next
                    // load-more check already sees them; for example, nextStart 0 plus num 20
                    // gives 20.
                    total = caiPuResBean.result.result.total;
                    nextStart = nextStart + caiPuResBean.result.result.num;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the loading state before the new rows are appended.
                            adapter.loadMoreComplete();
                            adapter.addData(caiPuResBean.result.result.list);
                        }
                    });
                }else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadMoreFail();
                            // Shows the outer response's msg, not the inner status message.
                            Toast.makeText(getContext(),caiPuResBean.msg,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }


    /**
     * Opens the system chooser for a plain-text send of the given content.
     */
    public void share(String content) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.putExtra(Intent.EXTRA_TEXT, content);
        share_intent.setType("text/plain");//设置分享内容的类型
        startActivity(Intent.createChooser(share_intent, "分享"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is rebuilt empty in onActivityCreated, so paging must restart at offset 0 to
        // match it.
        pageLength = 20;
        nextStart = 0;
        currentLength = 0;
        total = 20;
    }

}

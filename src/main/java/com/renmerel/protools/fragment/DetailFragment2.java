/*
 * Shows one recipe passed as a Serializable under the data argument. Its header fields are filled
 * directly, and two RecyclerViews list its ingredients and numbered steps through
 * BaseQuickAdapter. The toolbar's navigation button and the system back button both navigate up;
 * the back callback is added only when a recipe is present and is removed in onDestroyView.
 * Description and step text are parsed with Html.fromHtml, and images load through Glide tied to
 * this fragment.
 */
package com.renmerel.protools.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renmerel.protools.R;
import com.renmerel.protools.bean.jdwanxiang.caipu.BaseCaiPuResBean;

public class DetailFragment2 extends Fragment {

    private Toolbar toolbar;
    private View view;
    private AppCompatImageView vegetablesImg;
    private AppCompatTextView vegetablesName;
    private AppCompatTextView vegetablesPeople;
    private AppCompatTextView vegetablesPreparetime;
    private AppCompatTextView vegetablesDesc;
    private AppCompatTextView vegetablesTag;
    private AppCompatTextView vegetablesCookingtime;
    private RecyclerView vegetablesMaterial;
    private RecyclerView vegetablesProgress;
    private AppCompatTextView titleText;
    private OnBackPressedCallback onBackPressedCallback;
    /**
     * Recipe read from the arguments; initData builds both lists from its material and process
     * fields.
     */
    private BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu caiCaiPu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_details2, container, false);
        vegetablesImg = view.findViewById(R.id.vegetables_img);
        vegetablesName = view.findViewById(R.id.vegetables_name);
        vegetablesPeople = view.findViewById(R.id.vegetables_people);
        vegetablesPreparetime = view.findViewById(R.id.vegetables_preparetime);
        vegetablesDesc = view.findViewById(R.id.vegetables_desc);
        vegetablesTag = view.findViewById(R.id.vegetables_tag);
        vegetablesCookingtime = view.findViewById(R.id.vegetables_cookingtime);
        vegetablesMaterial = view.findViewById(R.id.vegetables_material);
        vegetablesProgress = view.findViewById(R.id.vegetables_progress);
        titleText = view.findViewById(R.id.title_text);
        toolbar = view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing data argument skips all binding and leaves the layout as inflated, with no
        // back callback.
        caiCaiPu = (BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu) getArguments().getSerializable("data");
        if (caiCaiPu != null) {
            Glide.with(this).load(caiCaiPu.pic).into(vegetablesImg);
            vegetablesName.setText(caiCaiPu.name);
            // Each label prefixes the raw server string; a null field is shown as the text null by
            // %s.
            vegetablesPeople.setText(String.format("食用人数:%s", caiCaiPu.peoplenum));
            vegetablesPreparetime.setText(String.format("准备时间:%s", caiCaiPu.preparetime));
            // The description carries markup, so it is parsed rather than shown raw.
            vegetablesDesc.setText(Html.fromHtml(caiCaiPu.content));
            vegetablesTag.setText(String.format("适用人群:%s", caiCaiPu.tag));
            vegetablesCookingtime.setText(String.format("烹饪时间:%s", caiCaiPu.cookingtime));
            titleText.setText(caiCaiPu.name);
            initData();
        }
    }


    /**
     * Needs caiCaiPu to be set; it is only called after the null check in onActivityCreated.
     */
    private void initData() {
        vegetablesMaterial.setLayoutManager(new LinearLayoutManager(getContext()));
        vegetablesMaterial.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Ingredient rows show name and amount, separated by dividers.
        vegetablesMaterial.setAdapter(new BaseQuickAdapter<BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu.Material, BaseViewHolder>(R.layout.fragment_content_item2, caiCaiPu.material) {
            @Override
            protected void convert(BaseViewHolder helper, BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu.Material item) {
                helper.setText(R.id.material_name, item.mname);
                helper.setText(R.id.material_amount, item.amount);
            }
        });
        vegetablesProgress.setLayoutManager(new LinearLayoutManager(getContext()));
        // Step list has no divider decoration, unlike the ingredient list.
        vegetablesProgress.setAdapter(new BaseQuickAdapter<BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu.CaiProcess, BaseViewHolder>(R.layout.fragment_content_item3, caiCaiPu.process) {
            @Override
            protected void convert(BaseViewHolder helper, BaseCaiPuResBean.CaiPuRes.CaiCai.CaiCaiPu.CaiProcess item) {
                // Step numbers come from row position, not from the data; position 0 shows as step
                // 1.
                helper.setText(R.id.progress_count, String.format("步骤%s", helper.getAdapterPosition() + 1));
                helper.setText(R.id.progress_content, Html.fromHtml(item.pcontent));
                Glide.with(DetailFragment2.this).load(item.pic).into((ImageView) helper.getView(R.id.progress_img));
            }
        });
        // Toolbar navigation and the back callback below both navigate up in the same way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(view).navigateUp();
            }
        });
        // Registered only in initData, so there is none to remove when no recipe was passed.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Navigation.findNavController(view).navigateUp();
            }
        };
        // Registered as enabled, so while it stays registered it handles back presses in place of
        // the activity's default behavior.
        requireActivity().getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the activity-bound callback so it stops handling back after the view is gone.
        if (onBackPressedCallback != null) {
            onBackPressedCallback.remove();
        }
    }
}

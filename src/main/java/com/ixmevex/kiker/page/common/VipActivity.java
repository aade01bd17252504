/*
 * Shows a paywall screen in one of two modes chosen by an integer extra: membership subscriptions
 * or profile boosts. initView builds a swiping banner of feature cards from parallel icon and text
 * arrays, a three-column price grid from parallel product arrays, and a purchase button that reads
 * the grid's selected index. initPay configures the shared GoogleBillingUtil before obtaining its
 * instance. Its purchase listener sends the purchase JSON to the server and then refreshes the
 * stored profile. runLoopBanner reposts itself every two seconds to advance the banner, and
 * onDestroy releases the billing helper.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.H5Activity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragmentActivity;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.ViewPagerIndicator;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.pay.GoogleBillingUtil;
import com.ixmevex.kiker.page.pay.OnGoogleBillingListener;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.LoginApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseFragmentActivity {
    /**
     * Equals the literal 1 that initView compares the GROUPKD_KEY extra against to select boost
     * mode.
     */
    public static final int MODE_POPULARIZE = 1;
    public static final int PAGE_STANDARD = 12;

    ViewPager viewPager;

    VipPriceAdapter vipPriceAdapter;
    /**
     * True only when the launching intent's GROUPKD_KEY extra equals 1; every branch in initView
     * that chooses between boost and membership data reads this flag.
     */
    boolean popular;

    private GoogleBillingUtil googleBillingUtil;

    /**
     * vipTips, vipStr and vipIcons are indexed together by the banner loop, so they must keep the
     * same length (six); popularStr and popularIcons pair up the same way at four entries.
     */
    private String[] vipTips = new String[]{"See Who Likes You", "See Who Visits Your Profile", "Enjoy Locating Feature", "Initiate Message", "Infinite Inversion", "Video Call Others Freely"};
    private String[] vipStr = new String[]{"You'll see and contact who likes you", "Check who visits your profile", "Locate the members you like on a map", "Send a instant message to break the ice", "Reverse the profile you swiped left by accident", "Video chat with anyone you are interested"};
    private String[] popularStr = new String[]{"Get 10x messages or likes from others", "Highlight your profiles in discover pages", "Show others you are truly finding hookup here", "Get your profile displayed in Boost List for 24 hours"};
    private int[] vipIcons = new int[]{R.mipmap.vip_liked, R.mipmap.vip_increase, R.mipmap.vip_distance, R.mipmap.vip_chat, R.mipmap.vip_active, R.mipmap.vip_direct};
    private int[] popularIcons = new int[]{R.mipmap.popular_star, R.mipmap.popular_star_eye, R.mipmap.popular_love, R.mipmap.popular_search};
    /**
     * The price arrays are parallel: index i of product, category, value and desc forms one grid
     * cell, and purchaseSubscribeIds[i] is the SKU requested when cell i is selected. The grid is
     * sized by vipProduct.length, so each popular array needs at least three entries as well.
     */
    private String[] vipProduct = new String[]{"1", "1", "3"};
    private String[] vipCategory = new String[]{"week", "month", "months"};
    private String[] vipValue = new String[]{"$9.99", "$19.99", "$49.99"};
    private String[] vipDesc = new String[]{"Every week $9.99", "Every month $19.99", "Every month $16.66"};
    private String[] purchaseSubscribeIds = new String[]{"one_week_membership", "one_month_membership", "three_months_membership"};
    /**
     * Passed as-is to GoogleBillingUtil.setSkus alongside the subscription IDs.
     */
    private String[] purchaseProductIds = null;
    private String[] popularProduct = new String[]{"1", "5", "15"};
    private String[] popularCategory = new String[]{"popularize", "popularize", "popularize"};
    private String[] popularValue = new String[]{"$2.99", "$9.99", "$24.99"};
    private String[] popularDesc = new String[]{"$2.99 / boost", "$1.99 / popularize", "$1.66 / popularize"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate because Android rejects window features that are requested
        // after the content view has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setStatusTextColor(false, this);
        ImmersionBar.with(this).init();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.standard_your_profile;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        viewPager = bind(R.id.standard_img_pager);
        List<Map<String, Object>> list = new ArrayList<>();
        String[]strings = popularStr;
        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle; a missing key yields -1, which selects membership mode.
        popular = getIntent().getExtras().getInt(Constants.GROUPKD_KEY, -1) == 1;
        if (!popular){
            strings = vipStr;
            // The renewal line, terms block and underlined policy links are shown only in
            // membership mode.
            bind(R.id.any_time).setVisibility(View.VISIBLE);
            bind(R.id.terms).setVisibility(View.VISIBLE);
            ((TextView)bind(R.id.terms_link)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            ((TextView)bind(R.id.privcay_link)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            bind(R.id.terms_link).setOnClickListener(v -> {
                H5Activity.goActivity(this, "Terms of service", "http://legal.example/TERMS_OF_USE.html", null);
            });
            bind(R.id.privcay_link).setOnClickListener(v -> {
                H5Activity.goActivity(this, "Privacy Policy", "http://legal.example/PrivacyPolicy.html", null);
            });
            ((TextView)bind(R.id.infos)).setText("If you choose to purchase a subscription, payment will be charged to your iTunes account, and your account will be charged within 24-hours prior to the end of the current period. Auto-renewal may be turned off at any time by going to your setting in the iTunes store after purchase. For more info, please visit our");
        }
        // The loop runs over the chosen text array's length while the body indexes the matching
        // icon array, giving six cards for membership and four for boosts.
        for (int i = 0; i < strings.length; i++) {
            Map<String, Object> map = new HashMap<>();
            if (!popular) {
                map.put("img", vipIcons[i]);
                map.put("text", vipStr[i]);
                // Only membership cards carry a tip, so StandardItemAdapter.bindData leaves the
                // tip view at its layout default for boost cards.
                map.put("tip",vipTips[i]);
            }else {
                map.put("img", popularIcons[i]);
                map.put("text", popularStr[i]);
            }
            list.add(map);
        }
        StandardItemAdapter vipImgAdapter = new StandardItemAdapter(getActivity(), list);
        viewPager.setAdapter(vipImgAdapter);

        RecyclerView recyclerView = bind(R.id.vip_prices);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Starts with an empty list that the following loop fills through getDatas() before the
        // adapter is attached to the grid.
        vipPriceAdapter = new VipPriceAdapter(getActivity(), new ArrayList<>());

        for (int i = 0; i < vipProduct.length; i++) {
            Map<String, Object> map = new HashMap<>();
            if (!popular) {
                map.put("product", vipProduct[i]);
                map.put("category", vipCategory[i]);
                map.put("value", vipValue[i]);
                map.put("desc", vipDesc[i]);
            } else {
                map.put("product", popularProduct[i]);
                map.put("category", popularCategory[i]);
                map.put("value", popularValue[i]);
                map.put("desc", popularDesc[i]);
            }
            vipPriceAdapter.getDatas().add(map);
        }
        recyclerView.setAdapter(vipPriceAdapter);
        vipPriceAdapter.notifyDataSetChanged();

        ViewPagerIndicator viewPagerIndicator = bind(R.id.show_pagerTab);
        viewPagerIndicator.setViewPager(viewPager, false);

        bind(R.id.btRequest).setOnClickListener(v -> {
            // selectedIndex starts at 1, so without a tap the second cell is bought
            // (one_month_membership). The SKU comes from purchaseSubscribeIds in both modes, and
            // googleBillingUtil is assigned by initPay at the end of initView, before any click
            // can arrive.
            int selectedIndex = vipPriceAdapter.selectedIndex;
            googleBillingUtil.purchaseSubs(VipActivity.this, purchaseSubscribeIds[selectedIndex]);
        });
        bind(R.id.close).setOnClickListener(v-> getActivity().finish());
        runLoopBanner();

        initPay();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper that initPay registered against this activity; any exception is
        // printed and swallowed so teardown completes.
        super.onDestroy();
        if (googleBillingUtil != null) {
            try {
                googleBillingUtil.onDestroy(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates one item_vip_desc view per map up front and hands out the same view for a position
     * every time it is instantiated, so the page count is fixed at construction.
     */
    public class StandardItemAdapter extends PagerAdapter {

        private List<View> viewList = new ArrayList<>();
        private Context context;
        private List<Map<String, Object>> list;

        public StandardItemAdapter(Context context, List<Map<String, Object>> list) {
            this.context = context;
            this.list = list;
            createViews();
        }

        private void createViews() {
            for (int i = 0; i < list.size(); i++) {
                View view = View.inflate(context, R.layout.item_vip_desc, null);
                viewList.add(view);
            }
        }

        /**
         * Reads the img, text and tip keys that initView stores; img must be an Integer resource
         * and text non-null, or the cast or toString throws. The tip view is only ever made
         * visible, never hidden.
         */
        public void bindData(View itemView, Map<String, Object> map) {
            ImageView imageView = itemView.findViewById(R.id.img_desc);
            imageView.setImageResource((Integer) map.get("img"));

            TextView textView = itemView.findViewById(R.id.text);
            textView.setText(map.get("text").toString());
            textView.setVisibility(View.VISIBLE);

            TextView tip = itemView.findViewById(R.id.tip);
            String tipStr = (String) map.get("tip");
            if (!TextUtils.isEmpty(tipStr)){
                tip.setText(tipStr);
                tip.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The prebuilt view is re-added and rebound on each instantiation, so a page that was
            // destroyed and comes back shows the same content.
            container.addView(viewList.get(position));
            bindData(viewList.get(position), list.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {


            // A removeView failure is caught and logged instead of being allowed to crash the
            // pager.
            try {
                container.removeView(viewList.get(position));
            } catch (Exception e) {
                Logger.i("StandardItemAdapter", "current page count is less then previous count");
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
    }

    public class VipPriceAdapter extends BaseRecyclerAdapter<Map<String, Object>, RecyclerViewHolder> {
        /**
         * Index of the highlighted grid cell, which the purchase button reads; it defaults to the
         * second cell.
         */
        public int selectedIndex = 1;

        public VipPriceAdapter(Context context, List<Map<String, Object>> datas) {
            super(context, datas);
        }

        @Override
        public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
            return new RecyclerViewHolder(context, itemView);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, final int position, Map<String, Object> map) {
            TextView price_product = holder.getTextView(R.id.price_product);
            TextView price_product_category = holder.getTextView(R.id.price_product_category);
            TextView price_value = holder.getTextView(R.id.price_value);
            TextView price_desc = holder.getTextView(R.id.price_desc);

            price_product.setText(map.get("product").toString());
            price_product_category.setText(map.get("category").toString());
            price_value.setText(map.get("value").toString());
            price_desc.setText(map.get("desc").toString());

            // Every bind sets either the selected or the unselected background, so a full
            // notifyDataSetChanged after a tap repaints the old and the new highlight together.
            if (position == selectedIndex) {
                holder.getView(R.id.item_vip_bg).setBackgroundResource(R.drawable.vip_selected_bg);
            } else {
                holder.getView(R.id.item_vip_bg).setBackgroundResource(R.drawable.vip_unselected_bg);
            }
            holder.itemView.setOnClickListener(v -> {
                // The position is read from the holder when the click happens, not captured from
                // bind time, because the holder may have been rebound to another position since.
                selectedIndex = holder.getAdapterPosition();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_vip_price;
        }
    }

    private void initPay() {
        // All static configuration is set before getInstance() and build(this) are called.
        GoogleBillingUtil.isDebug(true);
        GoogleBillingUtil.setSkus(purchaseProductIds, purchaseSubscribeIds);    //设置商品ID 支持多商品 -- 先设置ID再进行初始化
        GoogleBillingUtil.setIsAutoConsumeAsync(true);    // 设置支付商品结果后是否立即消耗本地商品数据
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .addOnGoogleBillingListener(this, new OnGoogleBillingListener() {
                    @Override
                    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag TAG, int responseCode, boolean result) {
                        // Failures are only logged; the screen stays open so the user can retry.
                        super.onFail(TAG, responseCode, result);
                        Logger.i(VipActivity.this.TAG, "bill failed ");
                    }

                    @Override
                    public void onQuerySuccess(String SkuType, List<SkuDetails> skuDetails, boolean result) {
                        Logger.i(VipActivity.this.TAG, "查询商品信息成功：" + skuDetails.toString());
                    }

                    @Override
                    public void onPurchaseSuccess(Purchase purchases, boolean result) { // 购买成功
                        Logger.i(VipActivity.this.TAG, "购买商品信息成功：" + purchases.toString());
                        try {
                            // The server payload is the purchase's original JSON with the current
                            // account id added as userid. A JSONException skips both server calls,
                            // but the toast and finish still run.
                            JSONObject data = new JSONObject(purchases.getOriginalJson());
                            data.put("userid", LoginApi.currentAccount.getId());
                            // Both requests use the application context because the activity
                            // finishes right after issuing them. The profile is re-read once the
                            // purchase is recorded, so it carries the new VIP state.
                            ApiManager.getInstance().googlePlay(App.getInstance(), data.toString(), data1 -> {
                                // Each request runs only when the previous response reports
                                // success; a failure in either one leaves the stored UserInfo
                                // unchanged and is not shown to the user.
                                if (data1.success){
                                    ApiManager.getInstance().viewUserProfile(App.getInstance(), "" + SPUtil.getUserInfo().getId(), data2 -> {
                                        if (data2.success) {
                                            SPUtil.saveUserInfo(new Gson().fromJson(data2.data.toString(), UserInfo.class));
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The toast and finish run as soon as the requests are issued, without
                        // waiting for their responses.
                        showToast("Your are purchase successfully");
                        finish();
                    }

                    @Override
                    public void onSetupSuccess(boolean result) {
                        // Once billing setup succeeds, the subscription count the helper reports
                        // is only logged and does not change the UI.
                        int result_query = googleBillingUtil.getPurchasesSizeSubs(VipActivity.this);
                        Logger.i(VipActivity.this.TAG, "有效订阅数:" + result_query + "(具备有效订阅)");
                    }
                })
                .build(this);
    }

    /**
     * Each step is posted 2000 ms ahead and schedules the next one, so the chain continues until
     * this check finds the activity finishing or destroyed. With four pages, from item 3 the next
     * item is (3 + 1) % 4 = 0, so the banner jumps back to the first page without smooth
     * scrolling; all other steps scroll smoothly.
     */
    private void runLoopBanner() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int count = viewPager.getAdapter().getCount();
                int currentItem = viewPager.getCurrentItem();
                int nextItem = (currentItem + 1) % count;
                viewPager.setCurrentItem(nextItem, nextItem != 0);
                runLoopBanner();
            }
        }, 2000);
    }
}

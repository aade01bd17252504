/*
 * Sells fixed coin packages through the Google Play Billing library, wrapped by GoogleBillingUtil.
 * Six packages are built from parallel arrays, where one index ties together a product id, coin
 * count, price label and icon. Tapping a row starts an in-app purchase for that product id. When a
 * purchase succeeds, the product id is matched back to its index, the coins are added to the
 * locally stored balance, the balance label is refreshed and the server is told of the recharge;
 * the billing listener is released in onDestroy.
 */
package com.ixmevex.kiker.page.pay;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.LoginApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopUpFragment extends BaseFragment {
    public final int[] icons = {R.mipmap.score_1,R.mipmap.score_2,R.mipmap.score_3,
            R.mipmap.score_4,R.mipmap.score_5,R.mipmap.score_6};
    /**
     * Coins granted per package, index-aligned with icons, payValue and payIds. For example, index
     * 1 is "1500_coins", 1500 coins, shown as "$9.99".
     */
    public final int[] scores = {500,1500,3000,5000,8000,20000};
    /**
     * Labels shown on the buy buttons; the purchase itself is started by product id alone.
     */
    private String[] payValue = {"$4.99","$9.99","$16.99","$29.99","$49.99","$99.99"};
    private String[] payIds = {"500_coins","1500_coins","3000_coins","5000_coins","8000_coins","20000_coins"};
    TopBar topBar;
    TextView totalCoins;
    private GoogleBillingUtil googleBillingUtil;
    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_RECORD);
                lunchActivity(CommonActivity.class, bundle);
            }
        });
        RecyclerView recyclerView = bind(R.id.topup_listview);
        totalCoins = bind(R.id.total_coins);
        recyclerView.setAdapter( topupItemAdapter = new TopupItemAdapter(getActivity(),new ArrayList<TopupItem>()));
        initPay();
        fetchCurrentScore();
    }

    private void initPay(){
        // Billing options are set on GoogleBillingUtil before getInstance adds this page's
        // listener and build connects it.
        GoogleBillingUtil.isDebug(true);
        GoogleBillingUtil.setSkus(payIds, null);
        GoogleBillingUtil.setIsAutoConsumeAsync(true);
        googleBillingUtil = GoogleBillingUtil.getInstance().addOnGoogleBillingListener(getActivity(), new OnGoogleBillingListener() {
            @Override
            public void onFail(GoogleBillingUtil.GoogleBillingListenerTag googleBillingListenerTag, int orientation, boolean isAutoConnect) {
                super.onFail(googleBillingListenerTag, orientation, isAutoConnect);
                Logger.i(TAG,"bill failed ");
            }

            @Override
            public void onQuerySuccess(String type, List<SkuDetails> skuDetailsList, boolean isAutoConnect) {
                Logger.i(TAG,"查询商品信息成功："+skuDetailsList.toString());
            }

            @Override
            public void onPurchaseSuccess(Purchase purchase, boolean isAutoConnect) {
                Logger.i(TAG,"购买商品信息成功："+purchase.toString());
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("userid", LoginApi.currentAccount.getId());
                    String productId = json.optString("productId");
                    // Matches the purchased product id to its package. An id not in payIds adds no
                    // coins and shows no toast.
                    for( int i=0;i<payIds.length;i++){
                        if( payIds[i].equals(productId) ){
                            // The balance is read from stored user info, increased and saved back,
                            // so the label refreshed next reads the new total.
                            int total = SPUtil.getUserInfo().balance + scores[i];
                            UserInfo userInfo = SPUtil.getUserInfo();
                            userInfo.balance = total;
                            SPUtil.saveUserInfo(userInfo);
                            fetchCurrentScore();
                            showToast("Your are purchase successfully");
                            // The server call's reply is not checked; the local balance has
                            // already been raised whatever it returns.
                            ApiManager.getInstance().recharge(App.getInstance(), scores[i], (ResponseData data)-> {
                            }
                            );
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSetupSuccess(boolean isAutoConnect) {
                int subsCount = googleBillingUtil.getPurchasesSizeSubs(getActivity());
                Logger.i(TAG,"有效订阅数:"+subsCount+"(具备有效订阅)");
            }
        }).build(getActivity());
    }

    TopupItemAdapter topupItemAdapter;
    /**
     * Shows the balance from locally stored user info, not from the server.
     */
    private void fetchCurrentScore(){
        int balance = SPUtil.getUserInfo().balance;
        totalCoins.setText("You have "+balance+" coins");
    }
    @Override
    public int getRootLayoutId() {
        return R.layout.topup_coin_page;
    }
    private class TopupItem{
        String id ;
        int iconRes ;
        int score ;
        String price;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (googleBillingUtil != null) {
            try {
                // Exceptions from releasing the billing helper are caught so fragment destruction
                // still finishes.
                googleBillingUtil.onDestroy(getActivity());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }


    private class TopupItemAdapter extends BaseRecyclerAdapter<TopupItem, RecyclerViewHolder> {


        /**
         * Appends one item per package index to the given list, so the rows follow the order of
         * the arrays.
         */
        public TopupItemAdapter(Context context, List<TopupItem> datas) {
            super(context, datas);
            for( int i=0;i<scores.length;i++ ){
                TopupItem titem = new TopupItem();
                titem.id = payIds[i];
                titem.iconRes = icons[i];
                titem.score = scores[i];
                titem.price = payValue[i];
                datas.add(titem);
            }
        }

        @Override
        public RecyclerViewHolder onCreateItemViewHolder(Context mContext, View view, int viewType) {
            return new RecyclerViewHolder(mContext, view);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, TopupItem topup) {
             holder.getTextView(R.id.score_price).setText(topup.score+"");
             holder.getImageView(R.id.score_img).setImageResource(topup.iconRes);
             holder.getTextView(R.id.buy_btn).setText(topup.price+"");
             View view = holder.getView(R.id.score_item);
             // The item is stored as the row's tag so the click handler reads the item bound at
             // click time, even after the row is recycled.
             view.setTag(topup);
             view.setOnClickListener((View v)-> {
                 TopupItem topupItem = (TopupItem)v.getTag();
                 googleBillingUtil.purchaseInApp(getActivity(),topupItem.id );
             });

        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_score_coins;
        }
    }
}

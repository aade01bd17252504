/*
 * Shows the user's payment history as a paged list. A cached copy of the first page is shown from
 * local storage while the server is asked for page 1, and pull-to-refresh or load-more then fetch
 * further pages of 20. fetchRecordData owns the paging state in pageNum and is the only writer of
 * the cache, while loadCacheData only fills the list when it is still empty. The inner adapter
 * draws each record as a call, a gift or a top-up depending on its type code.
 */
package com.ixmevex.kiker.page.pay;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.PayRecord;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.NetUtil;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class PayRecordFragment extends BaseFragment {
    TopBar topBar;
    PayRecordItemAdapter payRecordItemAdapter;
    SmartRefreshLayout refersh;
    /**
     * Next page to request, starting at 1. It moves forward only after a full page arrives, and
     * pull-to-refresh resets it to 1.
     */
    private int pageNum = 1;
    private int pageSize = 20;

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

            }
        });
        RecyclerView recyclerView = bind(R.id.pay_record_listview);
        recyclerView.setAdapter( payRecordItemAdapter = new PayRecordItemAdapter(getActivity(),new ArrayList<PayRecord>()));

        refersh = bind(R.id.refersh);
        refersh.setEnableRefresh(true);
        // Refresh restarts from page 1, so the success handler clears the list before adding the
        // new records.
        refersh.setOnRefreshListener((RefreshLayout refreshLayout)-> {
                pageNum = 1;
                fetchRecordData();
        });
        // Load-more requests whatever page pageNum holds now, which the previous full page has
        // already advanced.
        refersh.setOnLoadMoreListener((RefreshLayout refreshLayout)-> {
            fetchRecordData();
        });
        // The cache read runs in the background and the network fetch starts right after it, so
        // either may finish first; the cache result is applied only to an empty list.
        loadCacheData();
        fetchRecordData();
    }

    private void fetchRecordData(){
        ApiManager.getInstance().getPayRecordList(getActivity(), pageNum+"", pageSize+"", (ResponseData data)-> {
            if( data.success ){
                List<PayRecord> payrecords = new Gson().fromJson(data.data.toString(),new TypeToken<List<PayRecord>>(){}.getType());
                // Worked out before pageNum is incremented below, so it still refers to the page
                // just received. An empty first page leaves the old cache untouched.
                boolean isFirstPage  = pageNum ==1 && !payrecords.isEmpty();
                if( pageNum == 1 ){
                    payRecordItemAdapter.getDatas().clear();
                }
                payRecordItemAdapter.getDatas().addAll(payrecords);
                // A full page means there may be more. With pageSize 20, a first reply of 20
                // records moves pageNum to 2; a later reply of 7 records is appended, leaves
                // pageNum at 2 and marks the list as having no more data.
                if( payrecords.size() >= pageSize ){
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                }else{
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                payRecordItemAdapter.notifyDataSetChanged();
                refersh.finishRefresh();
                // Only the first page is cached, keyed by the user id so each account reads back
                // its own records.
                if( isFirstPage ) {
                    ACache cache = ACache.get(getActivity());
                    Gson gson = new Gson();
                    cache.put(SPUtil.getUserID() + "_cache_pay_record_list", gson.toJson(payrecords));
                }
            }else{
               refersh.finishRefresh(false);
               refersh.finishLoadMore(false);
               // With no network, the generic network message is shown instead of the server's
               // message.
               if(!NetUtil.isNetworkAvailable(getActivity())){
                   showToast(getResources().getString(R.string.network_error));
               }else {
                   showToast(data.msg);
               }
            }
        });
    }

    /**
     * Reads the cached first page off the main thread and returns an empty list when nothing is
     * stored. A parse error goes to the error callback, which only logs it.
     */
    protected void loadCacheData(){
        AsyncTaskUtils.doAsync(()-> {
            String cacheData = ACache.get(getActivity()).getAsString(SPUtil.getUserID()+"_cache_pay_record_list");
            if( TextUtils.isEmpty(cacheData) ){
                return new ArrayList<PayRecord>();
            }else {
                Gson gson = new Gson();
                List<PayRecord> listData  = gson.fromJson(cacheData, new TypeToken<List<PayRecord>>() {
                }.getType());
                return listData;
            }
        },
        (List<PayRecord> listData) ->{
            // Records the server has already sent are newer than the cache.
            if( !listData.isEmpty() && payRecordItemAdapter.getDatas().isEmpty() ) {
                payRecordItemAdapter.setDatas(listData);
                payRecordItemAdapter.notifyDataSetChanged();
            }
        },(Exception ex)-> {
            ex.printStackTrace();
            Logger.e(TAG, "loadPayRecordCacheDataError:" + Log.getStackTraceString(ex));
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pay_record_page;
    }
    private class PayRecordItemAdapter extends BaseRecyclerAdapter<PayRecord, RecyclerViewHolder> {
        public PayRecordItemAdapter(Context context, List<PayRecord> datas) {
            super(context, datas);
        }

        @Override
        public RecyclerViewHolder onCreateItemViewHolder(Context mContext, View view, int viewType) {
            return new RecyclerViewHolder(mContext, view);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, PayRecord payrecord) {
            holder.getTextView(R.id.record_time).setText(payrecord.time+"");
            // Set back to visible on every bind because a recycled row may have been hidden by the
            // top-up branch.
            holder.getView(R.id.record_user_info).setVisibility(View.VISIBLE);
            TextView tvType = holder.getTextView(R.id.record_type);
            TextView tvPrice = holder.getTextView(R.id.record_score);
            TextView tvTypeDesc = holder.getTextView(R.id.record_type_desc);
            ImageView giftImg  = holder.getImageView(R.id.record_img);
            // Hidden by default and shown only for gift rows, so recycled rows do not keep a gift
            // image.
            giftImg.setVisibility(View.GONE);
            boolean isloadUserIfo = false;
            // Type 1 is a call and type 2 a gift. Any other value is treated as a top-up that adds
            // coins, hence the plus sign.
            if( payrecord.type == 1 ){
                tvType.setText("Call");
                tvPrice.setText("-"+payrecord.price);
                tvTypeDesc.setText("Call time " + payrecord.num+" min");
                isloadUserIfo = true;
            }else if( payrecord.type == 2 ){
                giftImg.setVisibility(View.VISIBLE);
                tvType.setText("Gift");
                tvPrice.setText("-"+payrecord.price);
                tvTypeDesc.setText("Sent gift");
                isloadUserIfo  = true;
                try {
                    // Gift ids start at 1 while the icon array starts at 0, so gift id 3 shows
                    // icons[2]. A failed lookup is caught so the row still binds.
                    giftImg.setImageResource(Constants.icons[payrecord.giftid - 1]);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                tvType.setText("Top - up");
                tvPrice.setText("+"+payrecord.price);
                tvTypeDesc.setText("Top-up by Google Pay");
                //无需显示用户信息
                holder.getView(R.id.record_user_info).setVisibility(View.GONE);
            }
            // Name and avatar are filled only for call and gift rows, the ones whose user block is
            // visible.
            if(isloadUserIfo) {
                holder.getTextView(R.id.user_name).setText(payrecord.name+"");
                ImageUtils.loadThumbnail(mContext, holder.getView(R.id.record_user), payrecord.images, R.mipmap.default_head, null);
            }
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_pay_record;
        }
    }
}

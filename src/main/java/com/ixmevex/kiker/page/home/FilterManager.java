/*
 * Shows a full-screen search-filter dialog, fills it from a JSON search filter kept by SPUtil, and
 * writes the user's choices back to that store. The constructor inflates the layout and calls
 * init, which wires the top bar, the age slider, the sort buttons and the country row, then
 * restores the saved filter. The apply button and countryChoose both turn the switches, the
 * selected sort tag, the slider range and the country into JSON, save it, notify the listener and
 * close the dialog. getConditionParamData reads the same stored JSON on its own to build request
 * parameters. The dialog is created on the first show and reused after that.
 */
package com.ixmevex.kiker.page.home;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.SegmentedGroup;
import com.ixmevex.kiker.baseui.widget.SwitchView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FilterManager {
    ViewGroup root;
    SegmentedGroup segmentedGroup;
    SwitchView maleSwitch;
    SwitchView femaleSwitch;
    SwitchView coupleSwitch;
    SwitchView transSwitch;
    RangeSlider rangeAge;
    TextView rangeLabel;
    TextView countryView;
    /**
     * These track the slider thumbs for the label, but postSearchSetting reads the ages from the
     * slider itself.
     */
    int minAge;
    int maxAge;
    /**
     * Null means no country filter; countryChoose sets it to null for "Anywhere".
     */
    String country;
    Dialog dialog;
    private boolean isMap;
    /**
     * This is parallel to buttonsTag: the view at index i gets tag buttonsTag[i], so random maps
     * to "2", active to "1" and member to "3". These tags are what gets saved as "type" and what
     * initSearchConfig maps back to a button.
     */
    int[] buttons = {R.id.random, R.id.active, R.id.member};
    String[] buttonsTag = {"2", "1", "3"};
    private OnFilterSettingChangedLister onFilterSettingChangedLister;

    public FilterManager(Context context) {
        root = (ViewGroup) View.inflate(
                context,
                R.layout.search_fliter_setting, null);
        // The context comes from the inflated root and is used later by show to build the dialog;
        // init must run after inflation because it looks up views in root.
        this.context = root.getContext();
        init();
    }

    /**
     * 从国家选择界面返回初始化国家筛选项
     *
     * @param countryName
     */
    public void countryChoose(String countryName) {
        try {
            // "Anywhere" stores a null country, and org.json's put with a null value drops the
            // key. The text view still shows "Anywhere".
            if ("Anywhere".equals(countryName)) {
                country = null;
            } else {
                country = countryName;
            }
            countryView.setText(countryName);
            // The filter is saved before the listener is notified, so a listener that calls
            // getConditionParamData sees the new country.
            postSearchSetting();
            if (onFilterSettingChangedLister != null) {
                onFilterSettingChangedLister.filterChanged();
            }
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        try {
            // This re-reads the stored filter into the views; any exception is only printed.
            initSearchConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private Context context;

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.customdialog);
            dialog.setCancelable(true);
            dialog.setContentView(root);
            // setContentView gives root its layout params; setting them to the display's pixel
            // size makes the dialog fill the screen.
            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            layoutParams.width = root.getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = root.getResources().getDisplayMetrics().heightPixels;
        }
        dialog.show();
    }

    /**
     * 获取搜索条件
     *
     * @return
     */
    public Map<String, String> getConditionParamData() {
        String searchConfig;
        Map<String, String> conditionMap = new HashMap<>();
        // When nothing is stored, a default member search is built: ages 18 to 99, type "3" and
        // seeking taken from the saved user info.
        searchConfig = SPUtil.getSearchConditionFilter();
        try {
            if (!TextUtils.isEmpty(searchConfig)) {
                conditionMap.clear();
                JSONObject jsonObject = new JSONObject(searchConfig);
                String seeking = jsonObject.optString("seeking", null);
                // optString with a null fallback puts null into the map for any missing key. For
                // example, {"seeking":"1,2","type":"2","startage":"20"} gives seeking "1,2", type
                // "2", startage "20", endage "99", and null for province, country and city.
                conditionMap.put("seeking", jsonObject.optString("seeking", null));
                String startage = jsonObject.optString("startage", null);
                if (startage == null) {
                    startage = "18";
                }
                String endage = jsonObject.optString("endage", null);
                if (endage == null) {
                    endage = "99";
                }
                conditionMap.put("startage", startage);
                conditionMap.put("endage", endage);
                conditionMap.put("province", jsonObject.optString("province", null));
                conditionMap.put("country", jsonObject.optString("country", null));
                conditionMap.put("type", jsonObject.optString("type", null));
                if (!TextUtils.isEmpty(conditionMap.get("type"))) {
                    conditionMap.put("type", conditionMap.get("type"));
                }
                conditionMap.put("city", jsonObject.optString("city", null));
            } else {
                //默认搜索会员条件
                conditionMap.put("startage", "18");
                conditionMap.put("endage", "99");
                conditionMap.put("type", "3");
                conditionMap.put("seeking", SPUtil.getUserInfo().getSeeking());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure, the map still holds whatever entries were put before the
            // exception, and it may be empty.
            Logger.e("FilterManager", "parse search config has error:" + Log.getStackTraceString(e) + ";searchConfig=" + searchConfig);
        }
        return conditionMap;
    }

    public void setMapMode(boolean mapMode) {
        isMap = mapMode;
        // Map mode hides the "sort by" label and all three sort buttons; list mode shows them
        // again.
        if (mapMode) {
            root.findViewById(R.id.sortby_tag).setVisibility(View.GONE);
            root.findViewById(R.id.random).setVisibility(View.GONE);
            root.findViewById(R.id.active).setVisibility(View.GONE);
            root.findViewById(R.id.member).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.sortby_tag).setVisibility(View.VISIBLE);
            root.findViewById(R.id.random).setVisibility(View.VISIBLE);
            root.findViewById(R.id.active).setVisibility(View.VISIBLE);
            root.findViewById(R.id.member).setVisibility(View.VISIBLE);
        }
    }

    public void setOnFilterSettingChangedLister(OnFilterSettingChangedLister onFilterSettingChangedLister) {
        this.onFilterSettingChangedLister = onFilterSettingChangedLister;
    }

    /**
     * filterChanged runs after the settings are saved, lunchCountrCodeUI runs when the country row
     * is tapped, and CheckVip decides whether a tap on a sort button may change the selection.
     */
    public interface OnFilterSettingChangedLister {
        void filterChanged();

        void lunchCountrCodeUI();

        boolean CheckVip();
    }

    //=================================private===========================
    private void init() {
        countryView = root.findViewById(R.id.country_item_text);

        TopBar topBar = root.findViewById(R.id.topBar);
        segmentedGroup = root.findViewById(R.id.filter_tab);
        maleSwitch = root.findViewById(R.id.seek_male);
        femaleSwitch = root.findViewById(R.id.seek_female);
        coupleSwitch = root.findViewById(R.id.seek_couple);
        transSwitch = root.findViewById(R.id.seek_trans);
        rangeAge = root.findViewById(R.id.range_age);
        // Both ages start at the slider bounds, and initSearchConfig may then replace them with
        // stored values.
        minAge = (int) rangeAge.getValueFrom();
        maxAge = (int) rangeAge.getValueTo();
        rangeLabel = root.findViewById(R.id.filter_tag);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                close();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        rangeAge.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                // Index 0 is the lower thumb and index 1 the upper, so thumbs at 25 and 40 set the
                // label to "(25~40)".
                minAge = slider.getValues().get(0).intValue();
                maxAge = slider.getValues().get(1).intValue();
                rangeLabel.setText("(" + minAge + "~" + maxAge + ")");
            }
        });
        rangeAge.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Thumb labels drop the fraction, so 25.0 shows as "25".
                return "" + (int) value;
            }
        });
        initCheckedListener();
        // Member is selected before the restore step, so one button stays selected even when the
        // stored filter is empty or fails to parse.
        setChecked(R.id.member);
        try {
            initSearchConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

        root.findViewById(R.id.choose_country).setOnClickListener((View view) -> {
            if (onFilterSettingChangedLister != null) {
                onFilterSettingChangedLister.lunchCountrCodeUI();
            }
        });

        // Save first, then notify; close runs even when saving throws.
        root.findViewById(R.id.btRequest).setOnClickListener(view -> {
            try {
                postSearchSetting();
                if (onFilterSettingChangedLister != null) {
                    onFilterSettingChangedLister.filterChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            close();
        });

    }

    /**
     * Turns the stored JSON back into view state and throws on bad JSON or a non-numeric age. For
     * example, seeking "1,3" opens the male and couple switches through contains checks, and a
     * missing or unknown type falls back to member.
     */
    private void initSearchConfig() throws Exception {
        String searchConfig = SPUtil.getSearchConditionFilter();

        if (!TextUtils.isEmpty(searchConfig)) {
            JSONObject jsonObject = new JSONObject(searchConfig);
            String seeking = jsonObject.optString("seeking");
            if (!TextUtils.isEmpty(seeking)) {
                if (seeking.contains("1")) {
                    maleSwitch.setOpened(true);
                }
                if (seeking.contains("2")) {
                    femaleSwitch.setOpened(true);
                }
                if (seeking.contains("3")) {
                    coupleSwitch.setOpened(true);
                }
                if (seeking.contains("4")) {
                    transSwitch.setOpened(true);
                }
            }
            String type = jsonObject.optString("type");
            if ("2".equals(type)) {
                setChecked(R.id.random);
            } else if ("1".equals(type)) {
                setChecked(R.id.active);
            } else if ("3".equals(type)) {
                setChecked(R.id.member);
            } else {
                setChecked(R.id.member);
            }
            int minAge = 18;
            int maxAge = 99;
            // Missing or empty ages fall back to 18 and 99 before the slider is moved.
            String startage = jsonObject.optString("startage");
            if (!TextUtils.isEmpty(startage)) {
                minAge = Integer.parseInt(startage);
            }
            String endage = jsonObject.optString("endage");
            if (!TextUtils.isEmpty(endage)) {
                maxAge = Integer.parseInt(endage);
            }

            this.minAge = minAge;
            this.maxAge = maxAge;
            rangeAge.setValues(Float.valueOf(minAge), Float.valueOf(maxAge));
            // The country view is updated only for a non-empty stored country.
            country = jsonObject.optString("country", null);
            if (!TextUtils.isEmpty(country)) {
                countryView.setText(country);
            }
        } else {
            // With no stored filter, every switch is turned off and the slider covers its full
            // range.
            maleSwitch.setOpened(false);
            femaleSwitch.setOpened(false);
            coupleSwitch.setOpened(false);
            transSwitch.setOpened(false);
            minAge = (int) rangeAge.getValueFrom();
            maxAge = (int) rangeAge.getValueTo();
            rangeAge.setValues(Float.valueOf(minAge), Float.valueOf(maxAge));
        }
        segmentedGroup.updateBackground();
    }

    private String getSelectedCheck() {
        // This returns the tag of the first selected button. Because setChecked selects at most
        // one, that is the current sort type, and the result is null when none is selected.
        for (int i = 0; i < buttons.length; i++) {
            if (root.findViewById(buttons[i]).isSelected()) {
                return root.findViewById(buttons[i]).getTag().toString();
            }
        }
        return null;
    }

    private void initCheckedListener() {
        for (int i = 0; i < buttons.length; i++) {
            // Tags must be set here before getSelectedCheck can read them.
            root.findViewById(buttons[i]).setTag(buttonsTag[i]);
            root.findViewById(buttons[i])
                    .setOnClickListener(view -> {
                        // The listener is used without a null check, so it must be set before the
                        // user taps a sort button. A tap changes the selection only when CheckVip
                        // returns true.
                        if (onFilterSettingChangedLister.CheckVip()) {
                            setChecked(view.getId());
                        }
                    });
        }
    }

    /**
     * The first child that is a ViewGroup decides the result: its subtree is searched and later
     * siblings are never examined.
     */
    private ImageView getFirstImageView(ViewGroup viewGroup) {
        int length = viewGroup.getChildCount();
        for (int i = 0; i < length; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                return getFirstImageView((ViewGroup) child);
            } else if (child instanceof ImageView) {
                return (ImageView) child;
            }
        }
        return null;
    }

    /**
     * Selects resId, deselects the other buttons and swaps their icons. Each button must be a
     * ViewGroup whose first image is found by getFirstImageView. An id not in buttons deselects
     * all of them.
     */
    private void setChecked(int resId) {
        for (int i = 0; i < buttons.length; i++) {
            if (resId == buttons[i]) {
                ViewGroup target = root.findViewById(resId);
                target.setSelected(true);
                ImageView imageView = getFirstImageView(target);
                imageView.setImageResource(R.mipmap.choose_checked);
            } else {
                ViewGroup viewGroup = root.findViewById(buttons[i]);
                viewGroup.setSelected(false);
                ImageView imageView = getFirstImageView(viewGroup);
                imageView.setImageResource(R.mipmap.choose_uncheckd);
            }
        }
    }

    private void postSearchSetting() throws Exception {
        String sexOption = "";
        if (maleSwitch.isOpened()) {
            // Each open switch adds ",n". Male and trans give ",1,4", which the substring below
            // turns into "1,4"; no open switch leaves "".
            sexOption += ",1";
        }
        if (femaleSwitch.isOpened()) {
            sexOption += ",2";
        }
        if (coupleSwitch.isOpened()) {
            sexOption += ",3";
        }
        if (transSwitch.isOpened()) {
            sexOption += ",4";
        }
        if (sexOption.length() > 0) {
            sexOption = sexOption.substring(1);
        }
        // A fresh object replaces the whole stored filter, so province and city are never written
        // here, and getConditionParamData returns null for them after this save.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("seeking", "" + sexOption);
        // A null type, when no button is selected, drops the "type" key.
        jsonObject.put("type", getSelectedCheck());
        jsonObject.put("startage", "" + rangeAge.getValues().get(0).intValue());
        jsonObject.put("endage", "" + rangeAge.getValues().get(1).intValue());
        jsonObject.put("country", country);
        SPUtil.saveSearchConditionFilter(jsonObject.toString());
    }


}

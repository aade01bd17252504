/*
 * Lets the user pick a country or a place and returns the choice to the caller as activity result
 * extras. initView builds the list once: countries are parsed with Gson from a JSON asset, and hot
 * regions from three parallel string arrays go in front. On top comes either an Anywhere row or,
 * when the caller asks for the current spot, a location lookup that offers its address instead.
 * The adapter records where each first letter begins; the letter sidebar uses those positions to
 * jump, and scrolling highlights the top row's letter. Tapping a row sends back its code and name.
 */
package com.ixmevex.kiker.page.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.baseadapter.MyBaseAdapter;
import com.ixmevex.kiker.baseui.widget.LetterListView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CountryInfo;
import com.ixmevex.kiker.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryCodeChooseActivity extends BaseActivity implements AdapterView
        .OnItemClickListener {
    private CountryCodeListAdapter adapter;
    private ListView countryCodeListView;
    private LetterListView letterListView;
    private HashMap<String, Integer> alphaIndexer;// 存放存在的首字母和与之对应的列表位置
    public static final String COUNTRY_CODE_KEY = "country_code_result";
    public static final String COUNTRY_NAME_KEY = "country_name_result";
    public static final int REQUEST_COUNTRY_CODE = 0x10;
    /*
     * 总列表
     */
    private ArrayList<CountryInfo> countryCodelist;
    private ArrayList<CountryInfo> allCountriesList;
    private Intent intent;
    /**
     * Set by onScroll: the index of the top visible row, and whether the last row is on screen.
     * The letter sidebar listener reads both.
     */
    private int firstVisible;
    private boolean is2Bottom;
    /**
     * Asset text kept after the first successful read, so later calls return the same string
     * without opening the asset again.
     */
    private String contentStr;
    Gson sGson = new Gson();
    /**
     * Cached parse result. getAllCountryInfo returns this object itself, so the hot regions and
     * the Anywhere row that initView inserts into it stay in it.
     */
    ArrayList<CountryInfo> list = new ArrayList<>();

    /**
     * Lines are joined with no separator, which a JSON array tolerates. On any failure it prints
     * the trace and returns null, leaving contentStr null so the next call tries to read again.
     */
    private String getCountryString() {
        if (contentStr != null)
            return contentStr;
        try {
            InputStream inputStream = getAssets().open("country_info_en.txt");
            BufferedReader bufferReader = new BufferedReader(
                    new InputStreamReader(inputStream, "utf-8"));
            String line;
            StringBuffer result = new StringBuffer();
            while ((line = bufferReader.readLine()) != null)
                result.append(line);
            bufferReader.close();
            inputStream.close();
            contentStr = result.toString();
            return contentStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses only when the cache is empty or the asset text differs from the last parsed text.
     * After the first read getCountryString returns the cached string, so the equals check holds
     * on later calls and no second parse happens within one instance.
     */
    public ArrayList<CountryInfo> getAllCountryInfo() {
        if (list.isEmpty()) {
            lastCountryStr = getCountryString();
            list = sGson.fromJson(lastCountryStr, new TypeToken<List<CountryInfo>>() {
            }.getType());
        } else {
            if (getCountryString() != null && !getCountryString().equals(lastCountryStr)) {
                lastCountryStr = getCountryString();
                list = sGson.fromJson(lastCountryStr, new TypeToken<List<CountryInfo>>() {
                }.getType());
            }
        }
        return list;
    }

    public List<CountryInfo> getHotReginsCountryInfo() {
        // Each index i builds one entry from the i-th item of all three arrays, so
        // hot_regions_shortname and hot_regions_code need at least as many items as hot_regions. A
        // code item "1" becomes "+1". The sort letter # files every hot region under the hot
        // regions header.
        List<CountryInfo> list = new ArrayList<>();
        Resources res = getResources();
        String[] hotRegions = res.getStringArray(R.array.hot_regions);
        String[] hotRegionsShortNames =
                res.getStringArray(R.array.hot_regions_shortname);
        String[] hotRegionsCodes = res.getStringArray(R.array.hot_regions_code);
        for (int index = 0; index < hotRegions.length; index++) {
            CountryInfo hotCountryInfo = new CountryInfo();
            hotCountryInfo.setCountryCode("+" + hotRegionsCodes[index]);
            hotCountryInfo.setFullName(hotRegions[index]);
            hotCountryInfo.setShortName(hotRegionsShortNames[index]);
            hotCountryInfo.setSortLetter("#");
            list.add(hotCountryInfo);
        }
        return list;
    }

    String lastCountryStr;

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topbar = bind(R.id.topBar);
        topbar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        intent = getIntent();
        // False when the extra is absent. It chooses between the Anywhere row and the
        // current-location flow below.
        boolean isCurrent = intent.getBooleanExtra(Constants.DATA_KEY, false);

        countryCodeListView = bind(R.id.county_code_list_view);
        letterListView = bind(R.id.litter_list_view);
        countryCodeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        letterListView
                .setOnTouchingLetterChangedListener(new LetterListViewListener());
        // 拿到所有国家
        countryCodelist = getAllCountryInfo();
        // Hot regions go in front of the parsed countries, and the Anywhere row, if added, goes in
        // front of both.
        countryCodelist.addAll(0, getHotReginsCountryInfo());
        // The Anywhere row gets id -1 and no country code; its # sort letter files it under the
        // hot regions header.
        CountryInfo info = new CountryInfo();
        if (!isCurrent) {
            info.setFullName("Anywhere");
            info.setId(-1L);
            info.setShortName("#");
            info.setSortLetter("#");
            countryCodelist.add(0, info);
        } else {
            // The callback may arrive after the screen is gone, hence the finishing and destroyed
            // check before touching views. The confirm button returns only COUNTRY_NAME_KEY with
            // the address. A missing address shows as the text null.
            new CommonManager().getCurrentLocation(CountryCodeChooseActivity.this, new CommonManager.LocationResultCallback() {
                @Override
                public void result(Map<String, Object> map) {
                    if (!isFinishing() && !isDestroyed()) {
                        bind(R.id.location_address_layout).setVisibility(View.VISIBLE);
                        TextView currentLocation = bind(R.id.current_location);
                        String address = (String) map.get("address");
                        currentLocation.setText("" + address);
                        bind(R.id.choose_commit).setOnClickListener(v -> {
                            intent.putExtra(COUNTRY_NAME_KEY, address);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        });
                    }
                }
            });
        }
        // Copy taken after every insertion, so it holds the full list, hot regions and the
        // Anywhere row included.
        allCountriesList = new ArrayList<>(countryCodelist);
        // Runs before the adapter exists; the adapter's constructor then sends letter positions to
        // the same sidebar with refreshKeyList. alphaIndexer is only created in that constructor.
        letterListView.setLetters(getAlphaLetters(countryCodelist));
        countryCodeListView
                .setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        firstVisible = firstVisibleItem;
                        // True when the last row is on screen, for example 40 + 10 == 50 in a
                        // 50-row list.
                        is2Bottom = (firstVisibleItem + visibleItemCount == totalItemCount);
                        // 滚动更新ListView中滚动相对应的Index
                        if (countryCodelist.size() > 0) {
                            setLetter(countryCodelist, firstVisibleItem);
                        }
                    }

                    private void setLetter(List<CountryInfo> list,
                                           int firstVisibleItem) {
                        // Reads the list the adapter shows, so firstVisibleItem indexes the same
                        // rows. getSortLetter must be non-empty or substring throws.
                        CountryInfo info = list.get(firstVisibleItem);
                        String fullName = info.getFullName();
                        String shortcut = info.getSortLetter();
                        String lead = shortcut.substring(0, 1).toUpperCase();
                        // Highlights the first sidebar slot whenever the row has a name. It then
                        // moves the highlight to the slot whose text equals the row's first
                        // letter, if one exists.
                        if (!TextUtils.isEmpty(fullName)) {
                            letterListView.refresh(0);
                        }
                        for (int i = 0; i < letterListView.getLetters().length; i++) {
                            if (letterListView.getLetters()[i].equals(lead)) {
                                letterListView.refresh(i);
                                break;
                            }
                        }
                    }
                });
        adapter = new CountryCodeListAdapter(this,
                R.layout.item_country_code, countryCodelist);
        countryCodeListView.setAdapter(adapter);
        countryCodeListView.setOnItemClickListener(this);
    }

    /**
     * Builds the sidebar labels: each distinct uppercased first character of the sort letters,
     * sorted, then padded with blanks at both ends until there are at least 27. Sorting puts #
     * before A to Z, since its char value is lower. With 25 labels one blank goes on each side,
     * giving 27. With 4 labels twelve go on each side, giving 28, since blanks are added in pairs.
     * Unlike getAlpha, it keeps a non-letter first character as it is.
     */
    private String[] getAlphaLetters(ArrayList<CountryInfo> countryCodelist) {
        if (countryCodelist == null) return new String[]{};
        String currentStr;
        Set<String> set = new HashSet<>();
        List<String> list = new ArrayList<String>();
        for (CountryInfo info : countryCodelist) {
            currentStr = info.getSortLetter().substring(0, 1).toUpperCase();
            if (set.add(currentStr))
                list.add(currentStr);
        }
        Collections.sort(list);
        String currentPos = "";
        if (list.size() > 0) currentPos = list.get(0);
        LinkedList<String> mLinked = new LinkedList<String>(list);
        while (mLinked.size() < 27) {
            mLinked.addFirst("");
            mLinked.add("");
        }
        int maxLength = mLinked.size();
        int curLetter = mLinked.indexOf(currentPos);
        Log.i(TAG, "get the current pos:" + curLetter);
        // Side effect: highlights the first real label inside the padded array, for example index
        // 1 when one blank precedes it.
        if (curLetter > -1)
            letterListView.refresh(curLetter);
        String[] lastLetters = mLinked.toArray(new String[maxLength]);
        Log.i(TAG, "getAlphaLetters:" + lastLetters.length);
        return lastLetters;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Reads from the adapter so the values match the tapped row.
        String selectedCountryCode = adapter.getItem(position)
                .getCountryCode();
        // The extras go into the intent that started this screen, and that intent is returned, so
        // the caller gets its own extras back along with these two.
        intent.putExtra(COUNTRY_CODE_KEY, selectedCountryCode);
        intent.putExtra(COUNTRY_NAME_KEY, adapter.getItem(position)
                .getFullName());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private class CountryCodeListAdapter extends MyBaseAdapter<CountryInfo> {

        public LayoutInflater inflater;
        private final String[] sections;

        public CountryCodeListAdapter(Context context, int resource, List<CountryInfo> dataList) {
            super(context, resource, dataList);
            inflater = LayoutInflater.from(context);
            // Creates the map the sidebar listener reads; each new adapter replaces it.
            alphaIndexer = new HashMap<String, Integer>();
            sections = new String[dataList.size()];

            // A position is recorded only where its letter differs from the row before, so each
            // run of a letter starts a section. For #, #, A, A, B the map becomes # to 0, A to 2,
            // B to 4. A letter that comes back after another run overwrites its earlier position
            // with the later one.
            for (int index = 0; index < dataList.size(); index++) {

                // 当前首字母
                String currentStr = getAlpha(dataList.get(index).getSortLetter());
                // 上一个首字母，如果不存在为“ ”
                int prevPos = index - 1;
                String previousStr = 0 <= prevPos ? getAlpha(dataList.get(prevPos).getSortLetter()) : " ";
                if (!previousStr.equals(currentStr)) {
                    String name = getAlpha(dataList.get(index).getSortLetter());
                    alphaIndexer.put(name, index);
                    /*
                     * 只有当前字母首次出现的位置才存放不为空值
                     */
                    sections[index] = name;
                }
            }
            letterListView.refreshKeyList(alphaIndexer);
        }

        /**
         * getIdentifier returns 0 when no raw resource named flag_ plus the short name exists, and
         * setHolder turns that into no_pic. The Anywhere row's short name # finds none. -1 comes
         * back only if the lookup throws.
         */
        public int getResId(String iso) {
            int drawableId = -1;
            try {
                drawableId = getContext().getResources().getIdentifier("flag_" + iso, "raw", getApplicationContext().getPackageName());
            } catch (Exception e) {
                Logger.e("CountryCodePicker", "Failure to get drawable id." + Log.getStackTraceString(e));
            }
            return drawableId;
        }

        @Override
        public void setHolder(MyHolder holder, CountryInfo item) {
            holder.setText(R.id.country_code_name,
                    item.getFullName());
            holder.setText(R.id.country_code_value,
                    item.getCountryCode());
            ImageView image = holder.getView(R.id.row_icon);
            //  获取图片资源ID
            int resId = getResId(item.getShortName());
            if (resId == 0) {
                image.setImageResource(R.mipmap.no_pic);
            } else {
                image.setImageResource(resId);
            }
            TextView catalogtxt = (TextView) holder
                    .getView(R.id.countrycode_catalog);

            // Uses the raw first character, so # rows show the hot regions header text and any
            // other row shows its uppercased character.
            char section = (item.getSortLetter().toUpperCase()).charAt(0);
            if (section == '#')// Hot Region
                catalogtxt.setText(R.string.hot_regions);
            else
                catalogtxt.setText(String.valueOf(section));
            // The header shows on the first row and on any row whose first character differs from
            // the previous row's, so each section shows one header above its first row.
            if (holder.getPosition() == 0) {
                catalogtxt.setVisibility(View.VISIBLE);
            } else {
                int posInList = holder.getPosition() - 1;
                if (posInList < getList().size() && posInList >= 0) {
                    char preSection = (getList().get(posInList)
                            .getSortLetter().toUpperCase()).charAt(0);
                    if (section == preSection) {
                        catalogtxt.setVisibility(View.GONE);
                    } else {
                        catalogtxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A previous index outside the list hides the header.
                    catalogtxt.setVisibility(View.GONE);
                }
            }
        }
    }

    private class LetterListViewListener implements
            LetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            // 该字母首次出现的位置
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                // When the last row is already on screen, only targets above the top visible row
                // are applied; otherwise any touched letter with a recorded position is selected.
                // Letters with no entry in alphaIndexer do nothing.
                if (!is2Bottom) {
                    countryCodeListView.setSelection(position);
                } else if (position < firstVisible) {
                    countryCodeListView.setSelection(position);
                }

            }
        }
    }

    /**
     * Maps a sort letter to its section key. Null or blank gives #, a leading ASCII letter gives
     * that letter in upper case, and anything else gives #. For example " b" gives B and "9x"
     * gives #.
     */
    private String getAlpha(String str) {
        if (str == null) {
            return "#";
        }
        if (str.trim().length() == 0) {
            return "#";
        }
        char c = str.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        Matcher matcher = pattern.matcher(c + "");
        if (matcher.matches()) {
            return (c + "").toUpperCase();
        } else {
            return "#";
        }

    }

    private void search(String key) {
        if (TextUtils.isEmpty(key)) {
            countryCodelist = new ArrayList<>(allCountriesList);
        } else {
            countryCodelist.clear();
            adapter.updateList(countryCodelist);
            for (CountryInfo info : allCountriesList) {
                if (info.getFullName().toLowerCase(Locale.ENGLISH)
                        .contains(key.toLowerCase())
                        || info.getCountryCode().contains(key)) {
                    countryCodelist.add(info);
                }
            }
        }
        adapter.updateList(countryCodelist);
        letterListView.setLetters(getAlphaLetters(countryCodelist));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.choose_country_code;
    }
}

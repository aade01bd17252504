/*
 * A marker view for one nearby person, showing a head image and the person's name on a marker
 * background in a selected or an unselected look. It inflates its layout once when constructed,
 * and bind switches the name and the look. The same instance can therefore be rebound and redrawn,
 * as CommonMapMarkerIcon does when the head image arrives.
 */
package com.ixmevex.kiker.page.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.entity.PeopleNearby;
import com.ixmevex.kiker.utils.ScreenUtils;

public class CustomMapMarkerView extends FrameLayout {
    private LocationHeadImageView mapUserHead;
    private TextView mapUserNameText;
    private View backgroudView;
    PeopleNearby peopleNearby;

    public CustomMapMarkerView(Context context) {
        super(context);
        initView(context);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with no parent and not attached, so the child's size comes only from the params
        // given to addView. The MATCH_PARENT and WRAP_CONTENT values are overwritten next, making
        // the child 140 wide by 60 high as converted by dp2px.
        View mapInfoWindow = LayoutInflater.from(context).inflate(R.layout.item_map_marker, null, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height = ScreenUtils.dp2px(context, 60);
        layoutParams.width = ScreenUtils.dp2px(context, 140);
        mapUserHead = mapInfoWindow.findViewById(R.id.map_user_head);
        mapUserNameText = mapInfoWindow.findViewById(R.id.map_user_name);
        backgroudView = mapInfoWindow.findViewById(R.id.map_marker_item);
        addView(mapInfoWindow, layoutParams);
    }

    /**
     * Used once the head image has loaded. The marker bitmap must be taken again afterwards for
     * the new image to show in it.
     */
    public void setImageDrawable(Drawable drawable) {
        mapUserHead.setImageDrawable(drawable);
    }

    /**
     * Both branches set the text color, border, arrow and pin color, so rebinding one view from
     * selected to unselected, or back, leaves nothing from the earlier state. The pin color is the
     * same in both. Selection turns the text white and swaps the border and arrow drawables. A
     * null name shows as the text null.
     */
    public void bind(PeopleNearby peopleNearby, boolean isSeleted) {
        this.peopleNearby = peopleNearby;
        mapUserNameText.setText("" + peopleNearby.name);
        if (isSeleted) {
            mapUserNameText.setTextColor(Color.parseColor("#FFFFFF"));
            backgroudView.findViewById(R.id.map_marker).setBackgroundResource(R.drawable.map_mark_border_selected);
            backgroudView.findViewById(R.id.map_arrow).setBackgroundResource(R.drawable.map_mark_arrow_selected);
            backgroudView.findViewById(R.id.map_pin).setBackgroundColor(Color.parseColor("#0A2463"));
        } else {
            backgroudView.findViewById(R.id.map_marker).setBackgroundResource(R.drawable.map_mark_border);
            backgroudView.findViewById(R.id.map_pin).setBackgroundColor(Color.parseColor("#0A2463"));
            backgroudView.findViewById(R.id.map_arrow).setBackgroundResource(R.drawable.map_mark_arrow);
            mapUserNameText.setTextColor(Color.parseColor("#0A2463"));
        }

    }

}

/*
 * Sizes itself from the text width, fixed padding and an optional square icon as tall as the text
 * size. onDraw then paints a filled pill and a stroked pill, followed by the icon and the text
 * from the left. icon() picks the icon from noImage, image and the two drawables. The setters that
 * can change the icon call requestLayout, because the width depends on it, while the colour
 * setters only invalidate.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One pill-shaped tag of a TagContainerLayout: rounded background and border, an optional icon
 * left of the text, and a selected state (drawn with the selected background colour). Clicks and
 * long clicks are reported through the container's OnTagClickListener; selection changes only
 * through selectView/deselectView (when selectable) or forceSelectView.
 */
public class TagView extends View {
    /**
     * Never null, because the constructor turns null into an empty string.
     */
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Density is read once at construction and used for the padding and stroke width.
     */
    private final float dp;
    private int textColor = Color.parseColor("#FF8B94A7");
    private int borderColor = Color.parseColor("#FFEDEDED");
    private int backgroundColor = Color.parseColor("#FFEDEDED");
    private int selectedBackgroundColor = Color.parseColor("#FFFFF5FA");
    /**
     * viewSelectable gates selectView and deselectView, viewSelected picks the background colour,
     * and noImage hides any icon regardless of image, which chooses the selected or the normal
     * icon.
     */
    private boolean viewSelectable, viewSelected, image, noImage;
    private Drawable selectedImage, normalImage;

    public TagView(Context context, String text) {
        super(context);
        this.text = text == null ? "" : text;
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
    }

    public String getText() {
        return text;
    }

    /** Icons shown when setImage(true) / setImage(false); null for no icon. */
    void setImages(Drawable selected, Drawable normal) {
        selectedImage = selected;
        normalImage = normal;
        requestLayout();
        invalidate();
    }

    private Drawable icon() {
        // noImage takes precedence; otherwise image chooses between the two drawables, either of
        // which may be null.
        return noImage ? null : image ? selectedImage : normalImage;
    }

    public void setNoImage(boolean noImage) {
        this.noImage = noImage;
        requestLayout();
        invalidate();
    }

    public void setImage(boolean image) {
        this.image = image;
        requestLayout();
        invalidate();
    }

    public void setIsViewSelectable(boolean selectable) {
        viewSelectable = selectable;
    }

    public boolean getIsViewSelected() {
        return viewSelected;
    }

    public void selectView() {
        // Does nothing unless the tag is selectable; forceSelectView skips that check.
        if (viewSelectable) forceSelectView();
    }

    public void forceSelectView() {
        viewSelected = true;
        invalidate();
    }

    public void deselectView() {
        // There is no forced counterpart, so a tag force-selected while not selectable stays
        // selected until it is made selectable and deselected.
        if (!viewSelectable) return;
        viewSelected = false;
        invalidate();
    }

    public void setTagTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTagBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setTagBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setTagSelectedBackgroundColor(int color) {
        selectedBackgroundColor = color;
        invalidate();
    }

    private float iconSize() {
        // The icon is a square whose side equals the text size in pixels, e.g. 26 px at scaled
        // density 2.
        return paint.getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // 12 dp of padding on each side, plus the icon and a 4 dp gap when an icon shows; e.g. at
        // density 2 with 100 px of text and a 26 px icon, 48 + 100 + 26 + 8 = 182 px.
        float width = 24 * dp + paint.measureText(text) + (icon() != null ? iconSize() + 4 * dp : 0);
        // Adds 6 dp above and below the font's full line height.
        float height = 12 * dp + fm.descent - fm.ascent;
        setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = dp;
        // Insets the rect by half the stroke so the border, which is centred on the rect edge,
        // stays inside the view.
        rect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        // A radius of half the height makes both ends fully round.
        float radius = rect.height() / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(viewSelected ? selectedBackgroundColor : backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(borderColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Switches back to FILL so the text is drawn solid, not outlined.
        paint.setStyle(Paint.Style.FILL);
        float x = 12 * dp, cy = getHeight() / 2f;
        Drawable icon = icon();
        if (icon != null) {
            int s = (int) iconSize();
            // Centres the icon vertically on cy; the bottom is computed as top plus s so the icon
            // stays exactly s pixels tall after truncation.
            icon.setBounds((int) x, (int) (cy - s / 2f), (int) x + s, (int) (cy - s / 2f) + s);
            icon.draw(canvas);
            x += s + 4 * dp;
        }
        paint.setColor(textColor);
        // Shifting by half of ascent plus descent puts the middle of the glyphs on cy, level with
        // the icon.
        canvas.drawText(text, x, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /**
     * Tag events; every implementation here overrides all four, so they are abstract.
     */
    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }
}

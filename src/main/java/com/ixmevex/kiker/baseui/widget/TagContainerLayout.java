/*
 * Keeps the tag texts in a list parallel to its children and builds one TagView per text in
 * setTags. The selectable flag and icons go both to existing views and to the fields that the next
 * setTags uses. Clicks report the tag's child index, looked up at click time, and its text to one
 * shared listener. onMeasure and onLayout run the same wrapping walk, one to size the container
 * and one to place the children, so their spacing and wrap tests must agree.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow layout of TagViews: tags run left to right and wrap onto new lines. Tag i is child i.
 */
public class TagContainerLayout extends ViewGroup {
    /**
     * Changed only by setTags, together with the children; getTags hands out a copy.
     */
    private final List<String> tags = new ArrayList<>();
    /**
     * An 8 dp gap, used both between tags on a line and between lines.
     */
    private final int spacing;
    private boolean tagViewSelectable;
    private TagView.OnTagClickListener listener;
    /**
     * Resource ids; 0 means no icon, see drawable.
     */
    private int selectedImageRes, normalImageRes;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (8 * getResources().getDisplayMetrics().density);
    }

    /** Replaces all tags with new, unselected TagViews. */
    public void setTags(List<String> newTags) {
        // Clears the old tags before the null check, so null leaves the container empty rather
        // than unchanged.
        tags.clear();
        removeAllViews();
        if (newTags == null) return;
        for (String text : newTags) {
            // Each new view takes the current selectable flag and icons, so settings made before
            // setTags apply to the new tags.
            final TagView tag = new TagView(getContext(), text);
            tag.setIsViewSelectable(tagViewSelectable);
            tag.setImages(drawable(selectedImageRes), drawable(normalImageRes));
            tag.setOnClickListener(v -> {
                // indexOfChild runs at click time, so the position is the tag's current place
                // among the children.
                if (listener != null) listener.onTagClick(indexOfChild(v), tag.getText());
            });
            tag.setOnLongClickListener(v -> {
                if (listener != null) listener.onTagLongClick(indexOfChild(v), tag.getText());
                // Consumes the long press only when a listener exists; otherwise it is left
                // unhandled.
                return listener != null;
            });
            tags.add(text);
            addView(tag);
        }
    }

    /** A modifiable copy of the tag texts in order. */
    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public TagView getTagView(int position) {
        return (TagView) getChildAt(position);
    }

    public void setIsTagViewSelectable(boolean selectable) {
        tagViewSelectable = selectable;
        for (int i = 0; i < getChildCount(); i++) getTagView(i).setIsViewSelectable(selectable);
    }

    public void selectTagView(int position) {
        getTagView(position).selectView();
    }

    /** Texts of the selected tags, in tag order. */
    public List<String> getSelectedTagViewText() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getTagView(i).getIsViewSelected()) selected.add(getTagView(i).getText());
        }
        return selected;
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    /** Icons for tags set from now on: the first for setImage(true), the second otherwise. */
    public void setDefaultImageResId(int selectedRes, int normalRes) {
        selectedImageRes = selectedRes;
        normalImageRes = normalRes;
        // Also updates the tags already shown, loading separate Drawable instances for each tag.
        for (int i = 0; i < getChildCount(); i++) getTagView(i).setImages(drawable(selectedRes), drawable(normalRes));
    }

    private Drawable drawable(int res) {
        // An id of 0 gives null, which TagView treats as no icon.
        return res == 0 ? null : getResources().getDrawable(res, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width available inside the padding; when the parent sets no limit it is
        // Integer.MAX_VALUE, so nothing wraps.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each tag may be at most as wide as a line, and its height is left free.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Wraps only when the line already holds a tag, so a tag wider than the line gets a
            // line of its own. E.g. with 300 px available, tags of 120, 120 and 80 px and 8 px
            // spacing, x reaches 128 and then 256, and 256 + 80 > 300 moves the third tag down.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            // Leaves out the spacing after the last tag on a line.
            usedWidth = Math.max(usedWidth, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // Height is the top of the last line plus that line's height; with no visible children
        // both are 0 and only the padding remains.
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Converts to local coordinates, since l and r are given in the parent's coordinates.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Same wrap test as onMeasure, shifted by the left padding, so the placement matches
            // the measured height.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}

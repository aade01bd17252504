/*
 * Holder for a moment item that adds a text content view to what MomentViewHolder sets up.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixmevex.kiker.R;

class TextMomentViewHolder extends MomentViewHolder {

    protected TextView content;

    public TextMomentViewHolder(Context context, LayoutInflater inflater, int viewType, View view, OnMomentItemClickListener listener) {
        super(context, inflater, viewType, view, listener);

        // Resolved once from the item view, when the holder is built.
        content = getTextView(R.id.moment_content);
    }
}

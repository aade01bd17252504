/*
 * Holds a tip row. It binds the content TextView and hides the status icon, message status, time,
 * date line, delete box, resend and header views it inherits.
 */
package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.dalromex.api.Message;

import java.util.ArrayList;

class TipsMsgViewHolder extends MsgViewHolder {
	TextView content;

	public TipsMsgViewHolder(Context context, LayoutInflater inflater, int contentLayoutId, View view, OnMessageItemClickListener messageItemClickListener, ArrayList<Message> messages) {
		super(context, inflater, contentLayoutId, view, messageItemClickListener, messages);


		// Any exception here is only printed, so the holder is still built, possibly with content
		// left null.
		try {

			content = getTextView(R.id.content);



			statusIcon.setVisibility(View.GONE);
			msgStatus.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			dateLine.setVisibility(View.GONE);
			deleteBox.setVisibility(View.GONE);
			resend.setVisibility(View.GONE);
			header.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

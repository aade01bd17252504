/*
 * Shows a text chat message. The constructor binds the content TextView and styles the bubble,
 * time and text for sender or receiver, and setTextMaxWidth caps the text width as a share of the
 * screen width. getClickableHtml swaps each URLSpan in HTML text for a click span and turns on
 * link movement for the content view. A tap then opens a web page in H5Activity, dials a number,
 * starts a mail intent or opens a person's detail page. getSelectedItemDrawable reads the theme's
 * selectable item background.
 */
package com.ixmevex.kiker.page.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ixmevex.kiker.H5Activity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.MyClickSpan;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.ScreenUtils;
import com.dalromex.api.Message;
import com.dalromex.api.TextMessage;

import java.util.ArrayList;

class TextMsgViewHolder extends MsgViewHolder {
	protected TextView content;

	/**
	 * Reads selectableItemBackground from the context's theme. The TypedArray is recycled after
	 * the drawable is read, and callers must handle the declared Exception.
	 */
	public static Drawable getSelectedItemDrawable(Context context) throws Exception {
		int[] attrs = new int[]{R.attr.selectableItemBackground};
		TypedArray typedArray = context.obtainStyledAttributes(attrs);
		Drawable selectedItemDrawable = typedArray.getDrawable(0);
		typedArray.recycle();
		return selectedItemDrawable;
	}

	public TextMsgViewHolder(Context context, LayoutInflater inflater,
							 int contentLayoutId, View view, boolean isSender, OnMessageItemClickListener messageItemClickListener, ArrayList<Message> messages) {
		super(context, inflater, contentLayoutId, view, messageItemClickListener, messages);

		content = getTextView(R.id.content);



		// isSender true means this user sent the message. It picks the sender background and text
		// colour.
		msgContainerLayout.setIsSender(isSender);
		msgContainerLayout.setClipRound(false);

		CardView leftRightView = msgContainerLayout.findViewById(R.id.msg_container);
		View contentView = msgContainerLayout.findViewById(R.id.msg_content);



		if (isSender) {
			contentView.setBackgroundResource(R.drawable.bg_msg_send);
			// The time colour is the same in both branches; only the background and the content
			// colour differ.
			time.setTextColor(context.getResources().getColor(R.color.color_7f8b9f));
			content.setTextColor(context.getResources().getColor(R.color.color_chat_content_sender));
		} else {
			contentView.setBackgroundResource(R.drawable.bg_msg_receive);
			time.setTextColor(context.getResources().getColor(R.color.color_7f8b9f));
			content.setTextColor(context.getResources().getColor(R.color.color_chat_content));
		}
		ImageUtils.buttonEffect( contentView);
	}

	public void setTextMaxWidth(boolean isSender) {
		if (isSender) {
			// Senders get 66% of the screen width and receivers 56%; on a 1080 px screen that is
			// 712 and 604 px, since the cast truncates.
			content.setMaxWidth((int) (ScreenUtils.getScreenWidth(content.getContext()) * 0.66f));
		} else {
			content.setMaxWidth((int) (ScreenUtils.getScreenWidth(content.getContext()) * 0.56f));
		}
	}


	/**
	 * The click span gets the same range and flags as the URLSpan. The URLSpan is removed from the
	 * text, and the click span keeps it to read its URL when tapped.
	 */
	private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
		// Range and flags are read before removeSpan, because once a span is detached getSpanStart
		// and getSpanEnd return -1.
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
		// LinkMovementMethod runs the first span at the tap, so the URLSpan gives way to this one.
		clickableHtmlBuilder.removeSpan(urlSpan);
		// The click span reads its URL from clickUrlSpan, which is set just below before the span
		// is attached, so it is filled in before any tap.
		MyClickSpan myClickSpan = new MyClickSpan() {
			@Override
			public void onClick(View view) {
				String url = clickUrlSpan.getURL();
				// The "http" prefix also matches "https". The cast means the content view must sit
				// in an Activity.
				if (url.startsWith("http")) {
					H5Activity.goActivity((Activity) getContext(), "", url, null);
				} else if (url.startsWith("tel:"))
					getContext().startActivity(new Intent(Intent.ACTION_DIAL,
							Uri.parse(url)));
				else if (url.startsWith("userId:") && ((BaseActivity) getContext()).isVip(true)) {
					// This branch runs only for "userId:" links, and only when isVip(true) on the
					// hosting BaseActivity returns true.
					try {
						CardEntity cardEntity = new CardEntity();
						cardEntity.userId = url.replace("userId://", "");
						TextMessage msg = (TextMessage)getMessage();
						// The liker's name is the text in front of "liked"
						cardEntity.name = msg.getText().substring(0,msg.getText().indexOf("liked")).trim();
						DetailPersonActivity.gotoDetailPersonActivity(getContext(), cardEntity);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e("TextLinkMsgParseError", "error:" + Log.getStackTraceString(e));
					}
				}
				// This check is separate from the chain above, but its prefix can't match any
				// earlier branch.
				if (url.startsWith("mailto:")) {
					getContext().startActivity(new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url)));
				}
				Logger.i("get Url", "click url:" + url);
			}
		};
		myClickSpan.clickUrlSpan = urlSpan;
		clickableHtmlBuilder.setSpan(myClickSpan, start, end,
				flags);
	}

	/**
	 * Copies the Spanned into a builder and replaces every URLSpan in its full length. It also
	 * sets the movement method on content as a side effect.
	 */
	public CharSequence getClickableHtml(Spanned html) {
		SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(
				html);

		URLSpan[] spans = clickableHtmlBuilder.getSpans(0, html.length(),
				URLSpan.class);

		// getSpans returns an array, so removing spans from the builder inside this loop is fine.
		for (URLSpan span : spans) {
			setLinkClickable(clickableHtmlBuilder, span);
		}
		// Without LinkMovementMethod the TextView doesn't pass taps to clickable spans.
		content.setMovementMethod(LinkMovementMethod.getInstance());
		return clickableHtmlBuilder;
	}


}

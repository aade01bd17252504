/*
 * Reuses the viewed-me list adapter unchanged for liked cards, adding no behavior of its own.
 */
package com.ixmevex.kiker.page.contacts;

import android.content.Context;

import com.ixmevex.kiker.entity.CardEntity;

import java.util.List;

public class LikeCardsAdapter extends WhoViewedMeAdapter {

    public LikeCardsAdapter(Context context, List<CardEntity> cardEntities) {
        super(context, cardEntities);
    }
}

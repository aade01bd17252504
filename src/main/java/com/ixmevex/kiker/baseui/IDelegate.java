package com.ixmevex.kiker.baseui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * Contract that BaseFragment uses to build its screen. create must set the root view before
 * initView runs.
 */
public interface IDelegate {
    /**
     * Inflates the root view.
     *
     * @param inflater inflater to inflate the views
     * @param parent  used as the root ViewGroup
     */
    void create(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    /**
     * 初始化控件
     *
     * @param savedInstanceState
     */
    void initView(Bundle savedInstanceState);

    /**
     * 初始化控件的事件，如监听等
     *
     * @param onClickListener
     * @param id              .
     */
    void initListener(View.OnClickListener onClickListener, int... id);

    /**
     * Implementations in BaseFragment return early on a null array. Each element itself must be
     * non-null.
     */
    void initListener(View.OnClickListener onClickListener, View... view);


    /**
     * Same rule as for click listeners: a null array is ignored.
     */
    void initOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, CompoundButton... view);

}

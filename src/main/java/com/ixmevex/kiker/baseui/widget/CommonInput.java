/*
 * Composes a labelled text field from the item_input_common layout: title, required marker,
 * EditText, error tips, a tips button and a divider line. The three-argument constructor copies
 * attributes into fields, then initView inflates the layout, applies them and installs one
 * internal TextWatcher on the EditText. That watcher forwards every callback to the watcher given
 * through setTextWatcher, and after a change it clears an error shown by setErrorHint. Callers
 * check the input themselves with getText, getRequired and matchReuqiredLen, then call
 * setErrorHint or hideHint.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;

public class CommonInput extends LinearLayout {

    private String title;
    private Boolean required = true;
    private Boolean password = false;
    private Boolean showLine = true;
    private String content;
    private String tipsTitle;

    /**
     * Captured right after inflation, before any error colour is applied, so hideHint can restore
     * the layout's own colours, including their state variants.
     */
    private ColorStateList defaultContentColorStateList;
    /**
     * Holds at most one outside watcher; setting another replaces it, and null stops forwarding.
     */
    private TextWatcher textWatcher;
    //错误提示
    TextView input_error_tips;
    //输入框
    EditText contentEdit;

    //当前错误提示
    private String errorHint;
    //默认内容
    private String hintText;
    //出错时输入文字颜色
    private int hintErrorColor;
    //输入的最小长度
    private int requiredLen;
    //是否显示错误
    private boolean showError;
    //提示手按的监听事件
    private OnTipsClickListener onTipsClickListener;

    public void setOnTipsClickListener(OnTipsClickListener onTipsClickListener) {
        this.onTipsClickListener = onTipsClickListener;
    }

    /**
     * Reads no attributes, so the field initialisers apply: required marker and divider shown,
     * plain text input, while hintErrorColor and requiredLen stay 0.
     */
    public CommonInput(Context context) {
        super(context);
        initView(context);
    }

    public void setTitle(String title) {
        this.title = title;
        ((TextView)findViewById(R.id.input_title)).setText(title);
    }

    public CommonInput(Context context, AttributeSet attrs) {

        this(context,attrs,0);

    }

    public CommonInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray tp = context.obtainStyledAttributes(attrs, R.styleable.CommonInput,defStyleAttr,0);

        title= tp.getString(R.styleable.CommonInput_inputTitle);
        required= tp.getBoolean(R.styleable.CommonInput_inputRequired,true);
        password = tp.getBoolean(R.styleable.CommonInput_inputPassword,false);
        showLine = tp.getBoolean(R.styleable.CommonInput_inputShowLine,true);
        content = tp.getString(R.styleable.CommonInput_inputContent);
        tipsTitle = tp.getString(R.styleable.CommonInput_inputTipsTitle);

        errorHint = tp.getString(R.styleable.CommonInput_inputErrorHint);
        hintText = tp.getString(R.styleable.CommonInput_inputHint);
        // Used as the EditText text colour while an error is shown.
        hintErrorColor = tp.getColor(R.styleable.CommonInput_inputErrorColor, Color.parseColor("#FFFF3B1C"));
        // Minimum length checked by matchReuqiredLen; 0 accepts any text, empty included.
        requiredLen = tp.getInteger(R.styleable.CommonInput_inputMinLength, 0);

        tp.recycle();

        initView(context);

    }

    public Editable getText(){
        return contentEdit.getText();
    }

    public void setErrorHint(){
        setErrorHint(null);
    }

    /**
     * A null or empty message keeps the text set earlier by attribute or call, so the no-argument
     * overload just shows it again. Setting showError lets the next edit clear the error
     * automatically.
     */
    public void setErrorHint(String error){
        if (!TextUtils.isEmpty(error)){
            errorHint = error;
            input_error_tips.setText(error);
        }
        contentEdit.setTextColor(hintErrorColor);
        input_error_tips.setVisibility(VISIBLE);

        showError = true;
    }
    /**
     * Leaves showError unchanged, so if it was set, the next edit runs hideHint once more with no
     * visible change.
     */
    public void hideHint(){
        contentEdit.setTextColor(defaultContentColorStateList);
        input_error_tips.setVisibility(GONE);
    }

    public Boolean getRequired() {
        return required;
    }

    //是否符合长度
    public boolean matchReuqiredLen(){
        // Compares against the current character count: with a minimum of 6, "abc" gives 3 and
        // fails, while "abcdef" passes.
        return requiredLen <= contentEdit.getText().length();
    }

    /**
     * null updates the field but leaves the EditText as it is. Non-null text fires the internal
     * watcher, which clears any error being shown.
     */
    public void setText(String text){
        this.content = text;
        if (text!=null){
            contentEdit.setText(text);
        }
    }

    /**
     * Makes the EditText unfocusable and hides its cursor, so a tap runs the listener instead of
     * opening the keyboard.
     */
    public void setContentClickListener(OnClickListener listener){
        contentEdit.setCursorVisible(false);
        contentEdit.setFocusable(false);
        contentEdit.setTextIsSelectable(false);
        contentEdit.setClickable(true);
        contentEdit.setOnClickListener(listener);
    }

    /**
     * visibility is applied to the tips container. The returned view is the inner tips text, not
     * the container.
     */
    public View getTipsBtn(int visibility) {
        View view = findViewById(R.id.tips_btn);
        view.setVisibility(visibility);
        return findViewById(R.id.tips_text);
    }
    public void setEditorActionEventListener(TextView.OnEditorActionListener listener){
        contentEdit.setOnEditorActionListener(listener);
    }

    public void setTextWatcher(TextWatcher textWatcher){
        this.textWatcher = textWatcher;
    }

    private void initView(Context context){
        // With a null root the attach flag has no effect and the root's XML layout params are
        // dropped, hence the explicit MATCH_PARENT/WRAP_CONTENT params on addView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_input_common,null,true);
        this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        //标题
        TextView input_title = findViewById(R.id.input_title);
        //错误的提示
        input_error_tips = findViewById(R.id.input_error_tips);
        //输入框
        contentEdit = findViewById(R.id.input_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null){
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null){
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit made after setErrorHint restores the normal colour and hides the tips
                // before the outside watcher sees the change.
                if (showError){
                    showError = false;
                    hideHint();
                }
                if (textWatcher != null){
                    textWatcher.afterTextChanged(s);
                }
            }
        });
        defaultContentColorStateList = contentEdit.getTextColors();
        //提示文字
        TextView tips_text = findViewById(R.id.tips_text);
        //提示按钮容器
        View tips_btn = findViewById(R.id.tips_btn);

        // Without a tips title the button keeps the visibility set in the layout; getTipsBtn can
        // change it later.
        if (tipsTitle != null){
            tips_btn.setVisibility(VISIBLE);
            tips_text.setText(tipsTitle);
        }
        if (!TextUtils.isEmpty(hintText)){
            contentEdit.setHint(hintText);
        }
        // The listener is read at click time, so setOnTipsClickListener may be called at any point
        // after construction.
        tips_btn.setOnClickListener(v -> {
            if (onTipsClickListener != null){
                onTipsClickListener.onClick(v);
            }
        });

        if (!showLine){
            View line = findViewById(R.id.line);
            line.setVisibility(GONE);
        }

        if (title != null){
            input_title.setText(title);
        }
        // This fires the internal watcher, but no outside watcher can have been set yet, so
        // nothing is forwarded.
        if (content != null){
            contentEdit.setText(content);
        }
        if (errorHint != null){
            input_error_tips.setText(errorHint);
        }
        if (required){
            View  require_tag = findViewById(R.id.require_tag);
            require_tag.setVisibility(VISIBLE);
        }else {
            View  require_tag = findViewById(R.id.require_tag);
            require_tag.setVisibility(GONE);
        }
        // Replaces the whole input type with a text password type, overwriting any input type from
        // the layout.
        if (password){
            //隐藏密码
            contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public interface OnTipsClickListener{
        public void onClick(View view);
    }

    public void setContentClickListener(OnContentClickListener listener){
        // The explicit View parameter type selects the OnClickListener overload; the callback
        // receives the text as it stands at click time.
        setContentClickListener((View v) -> listener.onContentClick(contentEdit.getText().toString()));
    }

    public interface OnContentClickListener{
        void onContentClick(String content);
    }
}

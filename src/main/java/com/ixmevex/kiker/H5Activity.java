/*
 * In-app browser screen that shows one URL under a title bar. goActivity passes the URL, the title
 * and any extra bundle, and initView reads them before configuring and loading the WebView.
 * Navigation inside the page is intercepted: mailto and tel links go to system apps and every
 * other link loads in the same view. A loading dialog is shown when a page starts and closed when
 * it finishes. Back steps through web history before leaving, and the activity itself is exposed
 * to page scripts as "android".
 */
package com.ixmevex.kiker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.NetUtil;

public class H5Activity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private String webSite;
    private Bundle data;
    private String title;

    public static void goActivity(Activity activity, String title, String url, Bundle data) {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("website", url);
        intent.putExtra("title", title);
        // Extras are merged after website and title, so a bundle holding either key overrides the
        // URL or title.
        if (data != null) {
            intent.putExtras(data);
        }
        activity.startActivity(intent);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        webSite = getIntent().getStringExtra("website");
        title = getIntent().getStringExtra("title");
        // Holds every extra, including website and title, not just the caller's bundle.
        data = getIntent().getExtras();
        ((TopBar) bind(R.id.topBar)).setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                H5Activity.this.onBackPressed();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        ((TextView) bind(R.id.titleCenter)).setText(title);
        webView = bind(R.id.webView);
        initWebView();
    }

    private void initWebView() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getSettings().setBlockNetworkImage(false);
        Logger.i("webSite", webSite);
        WebSettings settings = webView.getSettings();
        // Online, pages always come from the network; offline, a cached copy is used when one
        // exists, and the network is tried only as a fallback.
        if (NetUtil.isNetworkAvailable(getActivity())) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setDisplayZoomControls(false);// 不显示原生的缩放控件
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setUseWideViewPort(true); //支持页面的 viewport 设置
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        settings.setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new webViewClient());
        // Page scripts can reach this activity as window.android, but only through methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(this, "android");
        webView.loadUrl(webSite);
    }

    @Override
    public void onClick(View v) {

    }

    public class WebChromeClient extends android.webkit.WebChromeClient {

    }


    class webViewClient extends WebViewClient {

        /**
         * String overload, used by older WebView versions; the request overload below covers newer
         * ones with the same rules.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            } else if (url.startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } else {
                view.loadUrl(url);
            }
            // Returning true stops WebView's own handling, which is why ordinary links are loaded
            // explicitly with loadUrl.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (uri.toString().startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } else if (uri.toString().startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
            } else {
                view.loadUrl(uri.toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pairs with onPageStarted, so each page load shows the loading dialog and then hides
            // it.
            closeDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showIosDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; only when none is left does it leave the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // 传递参数
    public void nativeCallToJS(String companyName, String mobilePhone, String weChatNo) {
        // Calls the page's getCompanyName function with three single-quoted string arguments. A
        // null argument becomes the text null inside the quotes, because escapeJs returns null and
        // string concatenation prints it.
        webView.loadUrl("javascript:getCompanyName('" + escapeJs(companyName) + "' , '" + escapeJs(mobilePhone) + "' , '" + escapeJs(weChatNo)+"')");
    }

    // 转义后可安全放入单引号包裹的 JS 字符串
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. For example, It's becomes It\'s, and a newline becomes the two characters
        // \n, so the value cannot end the quoted string early.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @JavascriptInterface
    public void wechatPay(String payInfo) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

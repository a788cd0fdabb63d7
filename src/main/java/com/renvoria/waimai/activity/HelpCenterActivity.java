/*
 * Shows a server-hosted help page in a WebView, or a no-network panel with a refresh control when
 * the device is offline. onCreate sets up the views, a tagged user agent and a client that keeps
 * navigation inside the WebView. It then calls getHelpView, which the refresh control also
 * invokes.
 */
package com.renvoria.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.ProgressHUD;

public class HelpCenterActivity extends BaseActivity implements View.OnClickListener{
    private ImageView mBackIv;
    private TextView mTitleTv;
    WebView webView;
    RelativeLayout no_network;
    TextView fresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        mBackIv = (ImageView)findViewById( R.id.title_back );
        mTitleTv = (TextView)findViewById( R.id.title_name );
        webView = (WebView)findViewById( R.id.webview );
        no_network = (RelativeLayout)findViewById(R.id.no_network);
        fresh = (TextView)findViewById(R.id.fresh);
        // The offline panel starts hidden; getHelpView decides which of it and the WebView is
        // shown.
        no_network.setVisibility(View.GONE);
        fresh.setOnClickListener(this);
        String ua =webView.getSettings().getUserAgentString();
        mTitleTv.setText("服务中心");
        mBackIv.setOnClickListener(this);
        // Pages receive the default user agent with the app marker appended directly after it.
        webView.getSettings().setUserAgentString(ua + "ijh.waimai.android");
        // This overlay is dismissed by onPageFinished, or at once by getHelpView when offline,
        // since no page load then happens.
        ProgressHUD.showLoadingMessage(this, "正在加载...", false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same WebView and returning true keeps navigation out of
                // an external browser.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressHUD.dismiss();
            }
        });
        getHelpView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.fresh:
                getHelpView();
                break;
        }
    }

    private void getHelpView(){
        // Picks the visible view by connectivity at call time; the URL comes from Global.serverUrl
        // given a full address and a path.
        if (Utils.isHasNet(this)) {
            no_network.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(Global.serverUrl("http://www.shop-host.example/help/index", "/help/"));
        } else {
            no_network.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            ProgressHUD.dismiss();
        }
    }
}

/*
 * Hosts one WebView inside a supplied RelativeLayout for native game code, which drives it with
 * comma-separated argument strings and hears back through JniUtil.sendCallbackMessage. Apart from
 * canGoBack, every method that touches the view posts its work with runOnUiThread, so the shared
 * webView field is read and replaced on the UI thread. openWebView always replaces the current
 * page, while openWebViewScaled does nothing if a view already exists. Both map design-space
 * numbers onto screen pixels. The position, size, visibility, back and remove methods act on
 * whichever view is current and do nothing when it is null.
 */
package com.callenia.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.callenia.jni.JniUtil;
import com.callenia.main.MainGameActivity;
import com.callenia.util.GameLog;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class WebViewManager {

    /**
     * Captured once, when the manager is constructed; every UI post, dialog and startActivity call
     * goes through this activity.
     */
    private Activity activity = MainGameActivity.current;
    /**
     * At most one live WebView at a time; set by the open methods, cleared only by removeWebView.
     */
    private WebView webView;
    private RelativeLayout container;

    /**
     * The container is the parent that the open methods add the WebView to and that removeWebView
     * removes it from.
     */
    public WebViewManager(RelativeLayout container) {
        this.container = container;
    }

    public void removeWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The completion callback is sent only when a view was actually torn down, so a
                // second call sends nothing.
                if (webView != null) {
                    container.removeView(webView);
                    // destroy() follows removeView so the view is detached from the layout before
                    // its resources are released; nulling the field afterwards lets canGoBack and
                    // the setters treat it as absent.
                    webView.destroy();
                    webView = null;
                    JniUtil.sendCallbackMessage(90135, "");
                }
            }
        });
    }

    /**
     * args is "url[,x,y,w,h[,mask]]". Position is taken as raw pixels, while width and height are
     * scaled by the larger of the two screen-to-1136x640 ratios.
     */
    public void openWebView(final String args) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url;
                float posx = 0;
                float posy = 0;
                int hasMask = 0;
                //size
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // These metrics come from the resources, so they can exclude system bars, unlike
                // getScreenSize used by openWebViewScaled.
                float xSize = dm.widthPixels;
                float ySize = dm.heightPixels;
                // 未指定尺寸时使用整个屏幕
                float width = xSize, height = ySize;

                // The URL is everything before the first comma, so a URL that itself contains a
                // comma is cut short and its remainder is parsed as a number.
                String[] splits = args.split(",");
                int[] values = new int[splits.length];

                // Index 0 holds the URL and is skipped, leaving values[0] at 0. Any non-numeric
                // field throws NumberFormatException on the UI thread and no view is created.
                for (int i = 1; i < splits.length; i++) {
                    values[i] = (int)Long.parseLong(splits[i]);
                }

                url = splits[0];

                // Geometry is applied only with at least five fields; with fewer, the view sits at
                // 0,0 and fills the screen.
                if (splits.length > 4) {
                    posx = values[1];
                    posy = values[2];
                    float fw = xSize/1136;
                    float fh = ySize/640;
                    // Example: on a 1920x1080 screen, fw = 1920/1136 ≈ 1.690 and fh = 1080/640 =
                    // 1.6875, so pScale ≈ 1.690 and a width of 400 becomes about 676 px. Using one
                    // factor keeps the aspect ratio of the requested box.
                    float pScale = fw > fh ? fw: fh;
                    width = values[3]*pScale;
                    height = values[4]*pScale;
                    hasMask = splits.length > 5 ? values[5] : 0;

                    Log.d("", String.format("scale %f, (%f, %f, %f, %f)", pScale, posx, posy, width, height));
                }

                // The mask callback is sent before the view is built, so native code hears of it
                // even if page creation later fails.
                if (hasMask != 0) {
                    JniUtil.sendCallbackMessage(90141, "");
                }

                // Any earlier page is detached and destroyed before its field is overwritten, so
                // repeated opens do not stack views in the container.
                if (webView != null) {
                    container.removeView(webView);
                    webView.destroy();
                }
                webView = new WebView(activity);

                // 是否可以得到Focus
                webView.setFocusable(true);
                // 禁用越界滚动效果
                webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                // 改变背景颜色
                webView.setBackgroundColor(0x00000000);

                // Pinch zoom stays supported while the on-screen zoom buttons are hidden.
                webView.getSettings().setBuiltInZoomControls(false);

                webView.getSettings().setSupportZoom(true);

                // 是否可以执行Javascript代码
                webView.getSettings().setJavaScriptEnabled(true);

                // Lets script call window.open without a user gesture.
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // DOM storage is enabled here but not in openWebViewScaled.
                webView.getSettings().setDomStorageEnabled(true);

                webView.setX(posx);
                webView.setY(posy);

                // Returning true from shouldOverrideUrlLoading means the WebView never navigates
                // on its own. Each branch decides where the link goes.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        GameLog.log("" + url);
                        // Any scheme starting with "http", including https, is reloaded inside
                        // this same view, which keeps back history for goBack.
                        if (url.startsWith("http")) {
                            view.loadUrl(url);
                        } else if (url.startsWith("intent")) {
                            try {
                                // For "intent:" links, the added BROWSABLE category plus the
                                // cleared component and selector mean the system resolves the
                                // target by action and data, and only activities that declare
                                // themselves browsable can receive it.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                activity.startActivity(intent);
                            } catch (URISyntaxException | ActivityNotFoundException e) {
                                // A malformed intent URI or an intent that no app handles is only
                                // printed; the page stays where it was.
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Any other scheme, such as mailto or market, is handed to the
                                // system as a VIEW intent; failures are swallowed.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d("", "onPageFinished :");
                        // Sent on every finished load, including in-page navigations made through
                        // loadUrl above.
                        JniUtil.sendCallbackMessage(90144, "");
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                        Log.d("", "KeyEvent :" + event);
                        super.onUnhandledKeyEvent(view, event);
                    }

                });
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                });
                        // Non-cancelable so the only way out is the positive button, which is also
                        // the only path that confirms the result.
                        b.setCancelable(false);
                        b.create();
                        b.show();
                        return true;
                    }
                });

                webView.loadUrl(url);
                // The view is added with default layout params and then resized below; the final
                // size applies once setLayoutParams triggers a new layout pass.
                container.addView(webView);

                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) width, (int) height);
                param.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(param);
            }
        });
    }

    /**
     * Returns [width, height] in pixels. It first tries Display.getRealMetrics by reflection and,
     * if that throws, falls back to the resource metrics.
     */
    public ArrayList<Float> getScreenSize() {
        DisplayMetrics dm = null;
        Display display = activity.getWindowManager().getDefaultDisplay();
        dm = new DisplayMetrics();
        float xSize = dm.widthPixels;
        float ySize = dm.heightPixels;
        // 优先取包含系统栏的真实屏幕尺寸
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            xSize = dm.widthPixels;
            ySize = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback values may exclude system bars, so design-space scaling can differ slightly
            // from the real-metrics path.
            DisplayMetrics disp = activity.getResources().getDisplayMetrics();
            xSize = disp.widthPixels;
            ySize = disp.heightPixels;
        }

        ArrayList<Float> sizes = new ArrayList<>();
        sizes.add(xSize);
        sizes.add(ySize);
        return sizes;
    }

    /**
     * args is "url,x,y,w,h,mask[,designW,designH]". Unlike openWebView, it scales x and y as well,
     * with separate horizontal and vertical factors, and it is ignored entirely while a view
     * exists.
     */
    public void openWebViewScaled(final String args) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    String url = "";
                    float posx = 0;
                    float posy = 0;
                    int hasMask = 0;
                    //size
                    float xSize;
                    float ySize;
                    // Uses the full display size from getScreenSize rather than the resource
                    // metrics used by openWebView.
                    ArrayList<Float> sizes = getScreenSize();
                    xSize = sizes.get(0);
                    ySize = sizes.get(1);
                    // 未指定尺寸时使用整个屏幕
                    float width = xSize, height = ySize;

                    String[] splits = args.split(",");
                    int[] values = new int[splits.length];

                    for (int i = 1; i < splits.length; i++) {
                        values[i] = (int)Long.parseLong(splits[i]);
                    }

                    url = splits[0];
                    float designW = 1136, designH = 640;

                    // Both design dimensions must be present; with six or seven fields the
                    // 1136x640 default stays.
                    if (splits.length >= 8) {
                        designW = values[6];
                        designH = values[7];
                    }

                    // Geometry needs at least six fields, one more than openWebView. With exactly
                    // five, all coordinates are ignored and the view fills the screen.
                    if (splits.length >= 6) {
                        float fw = xSize/designW;
                        float fh = ySize/designH;
                        // Example: a 2272x1280 screen with the default design gives fw = fh = 2,
                        // so "url,100,50,400,300,1" places the view at (200,100) sized 800x600 and
                        // sends the mask callback. A designW or designH of 0 makes the factor
                        // infinite.
                        posx = values[1]*fw;
                        posy = values[2]*fh;
                        width = values[3]*fw;
                        height = values[4]*fh;
                        hasMask = values[5];

                        Log.d("", String.format("scaleX %f scaleY %f (%f, %f, %f, %f)", fw, fh, posx, posy, width, height));
                    }

                    if (hasMask != 0) {
                        JniUtil.sendCallbackMessage(90141, "");
                    }

                    webView = new WebView(activity);

                    // 是否可以得到Focus
                    webView.setFocusable(true);
                    // 禁用越界滚动效果
                    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                    // 改变背景颜色
                    webView.setBackgroundColor(0x00000000);

                    webView.getSettings().setBuiltInZoomControls(false);

                    webView.getSettings().setSupportZoom(true);

                    // 是否可以执行Javascript代码
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                    webView.setX(posx);
                    webView.setY(posy);

                    // Wide viewport with overview mode makes pages fit their content width to the
                    // view, which the plain openWebView does not request.
                    WebSettings ws = webView.getSettings();
                    ws.setUseWideViewPort(true);
                    ws.setLoadWithOverviewMode(true);


                    // Same navigation rules as in openWebView: http(s) stays in the view, intent
                    // URIs go to browsable activities, other schemes go to a VIEW intent.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            GameLog.log("" + url);
                            if (url.startsWith("http")) {
                                view.loadUrl(url);
                            } else if (url.startsWith("intent")) {
                                try {
                                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    activity.startActivity(intent);
                                } catch (URISyntaxException | ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Log.d("", "onPageFinished :");
                            JniUtil.sendCallbackMessage(90144, "");
                            super.onPageFinished(view, url);
                        }

                        @Override
                        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                            Log.d("", "KeyEvent :" + event);
                            super.onUnhandledKeyEvent(view, event);
                        }

                    });
                    // Same blocking alert handling as in openWebView: the page waits until the
                    // button confirms.
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                            AlertDialog.Builder b = new AlertDialog.Builder(activity)
                                    .setTitle("")
                                    .setMessage(message)
                                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    });
                            b.setCancelable(false);
                            b.create();
                            b.show();
                            return true;
                        }
                    });

                    webView.loadUrl(url);
                    container.addView(webView);

                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) width, (int) height);
                    param.setMargins(0, 0, 0, 0);
                    webView.setLayoutParams(param);
                }
            }
        });
    }

    /**
     * Runs on the calling thread with no catch, so an ActivityNotFoundException reaches the caller
     * when no app can view the URL.
     */
    public void openExternalUrl(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        activity.startActivity(intent);
    }

    /**
     * Answers asynchronously through the callback with "1" or "0"; a missing view reports "0".
     */
    public void reportCanGoBack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null && webView.canGoBack()) {
                    JniUtil.sendCallbackMessage(90138, "1");
                } else {
                    JniUtil.sendCallbackMessage(90138, "0");
                }
            }
        });
    }

    public void setWebViewVisible(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    String[] splits = args.split(",");
                    if (splits.length > 0) {
                        // "1" shows the view; any other integer uses GONE, so the view also stops
                        // taking layout space. An empty args string splits into one empty field,
                        // which parseInt rejects.
                        if (Integer.parseInt(splits[0]) == 1) {
                            webView.setVisibility(View.VISIBLE);
                        } else {
                            webView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * args is "x,y,designW,designH". The position is scaled per axis by screen/design, and the
     * view keeps its current size.
     */
    public void setWebViewPosition(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    String[] splits = args.split(",");
                    if (splits.length >= 4) {
                        ArrayList<Float> sizes = getScreenSize();
                        float xSize = sizes.get(0);
                        float ySize = sizes.get(1);
                        float posx = Float.parseFloat(splits[0]);
                        float posy = Float.parseFloat(splits[1]);
                        float designW = Float.parseFloat(splits[2]);
                        float designH = Float.parseFloat(splits[3]);

                        // Example: a 1920x1080 screen with design 1136x640 turns (568,320) into
                        // (960,540), the screen centre.
                        float fw = xSize/designW;
                        float fh = ySize/designH;
                        webView.setX(posx*fw);
                        webView.setY(posy*fh);

                        // The current width and height are copied into fresh params, which also
                        // resets the margins to zero.
                        float width = webView.getLayoutParams().width;
                        float height = webView.getLayoutParams().height;
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) width, (int) height);
                        param.setMargins(0, 0, 0, 0);
                        webView.setLayoutParams(param);
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread instead of posting to the UI thread, and returns false when no
     * view exists.
     */
    public boolean canGoBack() {
        boolean ret = false;

        if (webView != null) {
            ret = webView.canGoBack();
        }

        return ret;
    }

    public void goBack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The history check runs inside the posted task, so it uses the state at the
                    // time of execution rather than at the time of the call.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });
    }

    /**
     * args is "w,h,designW,designH". The size is scaled per axis like setWebViewPosition, and the
     * X/Y set earlier are left untouched.
     */
    public void setWebViewSize(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    String[] splits = args.split(",");
                    if (splits.length >= 4) {
                        ArrayList<Float> sizes = getScreenSize();
                        float xSize = sizes.get(0);
                        float ySize = sizes.get(1);
                        float width = Float.parseFloat(splits[0]);
                        float height = Float.parseFloat(splits[1]);
                        float designW = Float.parseFloat(splits[2]);
                        float designH = Float.parseFloat(splits[3]);

                        float fw = xSize/designW;
                        float fh = ySize/designH;

                        // Example: a 2272x1280 screen with design 1136x640 turns 400x300 into
                        // 800x600 px before truncation to int.
                        width = width*fw;
                        height = height*fh;

                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) width, (int) height);
                        webView.setLayoutParams(param);
                    }
                }
            }
        });
    }

}

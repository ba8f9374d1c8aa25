/*
 * Hosts a WebView in an inflated layout, loads a remote URL or inline HTML into it, places it in
 * one of several screen regions, animates it in and out and reports each step to a delegate.
 * createWebView resets state and runs initView, which builds or reuses rootView, picks a WebView
 * client and starts the load; applyWebViewLayout then sizes the frame and starts the opening
 * animation. URL loads are rewritten, posted through handler and watched by the clients and a
 * 30-second timer, which keep pageReady and WebViewHolder's URLs current. finishWebView posts a
 * closing animation whose end runs finishView, and onResume rebuilds the view from what
 * WebViewHolder kept.
 */
package net.pelvitec.sevenfw;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.sammynet.next.ort.a0159.R;

import net.pelvitec.sevenfw.Debug.Logger;

/**
 * Implements AnimationListener because every animation started here passes this layout as its
 * listener, so onAnimationEnd is where opening and closing animations hand control onward.
 */
public class CustomRootWebView extends RelativeLayout implements Animation.AnimationListener {
    /**
     * True from the moment initView starts a URL or HTML load; closeWebView clears it, and so does
     * the end of a closing animation while a dialog is present. setHtmlDialogView reads it to hide
     * the main view while its page is still loading.
     */
    private boolean pageLoading;

    /**
     * Types travel as ints (viewType) and are stored in WebViewHolder, and fromIndex maps them
     * back by ordinal, so reordering the constants changes what every stored int means.
     * initWebViewFrame chooses the frame geometry from it.
     */
    public enum WebType {
        WEB_TYPE_NONE,
        WEB_TYPE_FULL,
        WEB_TYPE_POPUP,
        WEB_TYPE_POPUP_SKILL,
        WEB_TYPE_POPUP_SMALL,
        WEB_TYPE_ALIGN_UNDER,
        WEB_TYPE_ALIGN_UNDER_SMALL,
        WEB_TYPE_ALIGN_RIGHT_HALF,
        WEB_TYPE_ALIGN_EXCHANGE,
        WEB_TYPE_ALIGN_HALF_HEIGHT,
        WEB_TYPE_FRONT_LARGE,
        WEB_TYPE_FRONT_MODEL,
        WEB_TYPE_FRONT_SMALL,
        WEB_TYPE_MYPAGE_FROM_BBS,
        WEB_TYPE_ALIGN_UNDER_SMALL_FROM_AUTO,
        WEB_TYPE_PACHI_GAB_BANNER,
        WEB_TYPE_HIDDEN_VIEW,
        WEB_TYPE_HOME_FROM_DAKYU
        ;

        /**
         * Linear search over all constants for a matching ordinal; an index out of range, negative
         * or too large, falls back to WEB_TYPE_FULL, so fromIndex(2) gives WEB_TYPE_POPUP and
         * fromIndex(99) gives WEB_TYPE_FULL.
         */
        public static WebType fromIndex(int index){
            for(WebType type : EnumSet.allOf(WebType.class)){
                if(type.ordinal() == index){
                    return type;
                }
            }

            return WEB_TYPE_FULL;
        }
    }

    /**
     * The ordinals are the numbers in the trailing comments. WEB_ANIME_TYPE_NODE opens with no
     * animation and closes by calling finishView at once.
     */
    public enum AnimeType {
        WEB_ANIME_TYPE_NODE,	//0 ノード
        WEB_ANIME_TYPE_LEFT,	//1 左から
        WEB_ANIME_TYPE_RIGHT,	//2 右から
        WEB_ANIME_TYPE_TOP,	    //3 上から
        WEB_ANIME_TYPE_DOWN,    //4 下から
        WEB_ANIME_TYPE_STOP,    //5 　すぐストップ
        WEB_ANIME_TYPE_IN_OUT,	//6
        ;

        /**
         * Same ordinal search as WebType.fromIndex, but an unknown index falls back to
         * WEB_ANIME_TYPE_NODE: fromIndex(6) gives WEB_ANIME_TYPE_IN_OUT, fromIndex(7) gives
         * WEB_ANIME_TYPE_NODE.
         */
        public static AnimeType fromIndex(int index){
            for(AnimeType type : EnumSet.allOf(AnimeType.class)){
                if(type.ordinal() == index){
                    return type;
                }
            }
            return WEB_ANIME_TYPE_NODE;
        }
    }

    static {
        // Runs once when the class is initialized, so the library is loaded before any instance
        // exists or any native method of this class can be called.
        System.loadLibrary("SevenPortal");
    }

    private static boolean debugFlag = false;

    /**
     * Set to 2 in initView and only written to logs.
     */
    private int renderMode = -1;
    /**
     * Guards applyWebViewLayout so the frame is sized and the opening animation started once per
     * createWebView; createWebView and onDestroyView clear it.
     */
    private boolean layoutDone = false;
    /**
     * initView shows rootView when true and sets it GONE otherwise; initWebViewFrame sets it back
     * to true only for the frame types whose case ends with break.
     */
    private boolean visibleFlag;

    private int viewType;         //viewType :kind of web view
    private int viewPage;         //current page of web view
    private int animeType;        //kind of anime
    /**
     * When true, initView loads nothing and only calls onShow; setMyPlayDataHtml later fills the
     * main view directly instead of opening a dialog.
     */
    private boolean myPlayData;
    /**
     * When true, initView ends by calling closeHtmlDialogView.
     */
    private boolean showDialogOnInit;
    /**
     * Non-empty inline HTML makes initWebView install HtmlWebViewClient and initView load the HTML
     * instead of a URL. It also carries dialog HTML across onResume rebuilds; closeHtmlDialogView
     * empties it.
     */
    private String tmpHtml;
    /**
     * Start URL for URL pages, and the URL the cid cookie is set for in initWebView.
     */
    private String baseUrl;
    private boolean loadingUrl = false;

    /**
     * Screen size from setDisplaySize; every frame size in initWebViewFrame is a fraction of
     * these, so while they are still zero every frame comes out zero-sized.
     */
    private int displayWidth;
    private int displayHeight;
    private float density;

    /**
     * The WebView found in rootView, held as a ViewGroup and cast back wherever it loads;
     * closeWebView and onDestroyView null it only when SevenApplication.ready is false.
     */
    private ViewGroup webViewGroup = null;
    /**
     * A second WebView for HTML dialogs, created on demand and added to the waitLayout child of
     * rootView.
     */
    private ViewGroup htmlDialogGroup = null;
    /**
     * Created in initView on the calling thread, so posts from worker threads, the timer and
     * WebView callbacks all run on that thread; before initView it is null and the methods that
     * check it do nothing.
     */
    private Handler handler;
    /**
     * Watchdog for the current page load; onPageStarted replaces it, and finished, failed or
     * closed loads cancel it.
     */
    private Timer timer;
    /**
     * Non-null while an animation started here is running; both animation setters return early
     * then, and onAnimationEnd clears it so the next animation can start.
     */
    private AnimationObject animationObject;
    private static final byte[] pendingBytes = null;
    /**
     * Inflated activity_web layout that holds webViewGroup; later initView calls reuse it unless
     * it has been torn down.
     */
    private View rootView;

    /**
     * False while a navigation is under way, true once the page finished, failed or timed out; the
     * touch listener reacts to a finger lift only when it is true.
     */
    private boolean pageReady;
    private ProgressBar progressBar = null;

    /**
     * Set by reloadWebView so that the next onPageFinished hides the delegate's wait dialog and
     * clears the flag.
     */
    private boolean reloadPending;
    /**
     * URL that the next onResume rebuild loads in preference to WebViewHolder's URLs;
     * createWebView clears it.
     */
    private String resumedUrl;
    /**
     * Set when a close starts. initView clears it only when it reuses a kept rootView; otherwise
     * it survives into initView, which then skips storing the anime type and ends with finishView.
     */
    private boolean renewCancelled = false;
    /**
     * When non-null, its error stream is logged after a failed load, and it is disconnected on
     * finish and after each load attempt.
     */
    private HttpsURLConnection httpConnection = null;
    /**
     * Id of the newest launchUrl worker thread; a failing thread reports onError only while it is
     * still the newest, so older launches stay silent.
     */
    private long threadId = 0;
    private boolean htmlDialogShown;
    private boolean htmlLoaded;
    /**
     * Close requested; onAnimationEnd checks it after a non-closing animation so the closing
     * animation starts then.
     */
    private boolean finishFlag;

    /**
     * Shared by all instances; the next initWebView on any instance runs it once on the calling
     * thread and clears it.
     */
    static public Runnable pendingTask;
    /**
     * X offset applied to this whole layout when the frame type is WEB_TYPE_PACHI_GAB_BANNER.
     */
    static public int bannerOffsetX;

    private CustomRootWebViewDelegate delegate;
    /**
     * Callbacks arrive on more than one thread: launchUrl and retryWebView call isAutoMode,
     * isSimuMode, onSevenLaunch, onUrlLoad and onError from worker threads, while client and
     * animation callbacks arrive on the handler's thread.
     */
    public interface CustomRootWebViewDelegate {
        public void onPageStart();
        public void onPageLoaded(String url);
        public void onSevenScheme(String url);
        public void onSevenLaunch(String url);
        public void onUrlLoad(String url);
        public void onError();
        public void onShow();
        public void onFinish();
        public void onClosed();
        public int getAccelerationLevel();
        public void onLoadError(int code);
        public void hideWaitDialog(int delay);
        public boolean isAutoMode();
        public boolean isSimuMode();
    }

    // constructor
    public CustomRootWebView(Activity context, int type, int anim, boolean myPlay, String html, String url, boolean showHtml){
        super(context);

        // Only records the arguments; nothing is inflated or loaded until createWebView runs
        // initView.
        viewType = type;
        viewPage = 0;
        animeType = anim;
        myPlayData = myPlay;
        showDialogOnInit = showHtml;
        tmpHtml = html;
        baseUrl = url;

        progressBar = null;
        pageReady = false;
        visibleFlag = true;

        Logger.debug("CustomRootWebView", "CustomRootWebView url:" + url + " | tmphtml:" + html);
    }

    /**
     * Flips rather than sets, so two calls cancel out.
     */
    public void toggleLayoutDone(){ layoutDone = !layoutDone; }

    public void setAnimeType(int type){
        animeType = type;
    }

    /**
     * A new type always starts again at page 0.
     */
    public void setViewType(int type){
        viewType = type;
        viewPage = 0;
    }

    public void setViewPage(int page){
        viewPage = page;
    }

    /**
     * Must be called before applyWebViewLayout or initWebViewFrame, which size every frame from
     * these values.
     */
    public void setDisplaySize(int x, int y, float density){
        Logger.debug("CustomRootWebView", "DisplaySize displayWidth:["+x+"]displayHeight:["+y+"]");
        displayWidth = x;
        displayHeight = y;
        this.density = density;
    }

    public int getViewPage(){
        return viewPage;
    }

    public int getViewType(){
        return viewType;
    }

    public int getAnimeType(){
        return animeType;
    }

    public int getDisplayWidth(){
        return displayWidth;
    }

    public int getDisplayHeight(){
        return displayHeight;
    }

    public float getDensity(){
        return density;
    }

    public void setFinishFlg(boolean finishFlg){
        this.finishFlag = finishFlg;
    }

    /**
     * Read by the next onResume rebuild, where it overrides both the current and the retry URL,
     * and then cleared.
     */
    public void setResumedLoadUrl(String url){
        resumedUrl = url;
        Logger.debug("NewSeven", "setResumedLoadUrl : " + resumedUrl);
    }

    /**
     * Tears a view tree down recursively: clears tag, animation and background, recycles a
     * background bitmap, then by view type drops text, drawables, listeners, adapters and
     * children. Branch order matters, since WebView, GridView and ListView are themselves
     * ViewGroups and must be matched before the generic ViewGroup branch. Null input returns at
     * once.
     */
    @SuppressLint("NewApi")
    static public void recycleView(final View view) {
        if (view == null) {
            return;
        }
        Object tag = view.getTag();
        view.setTag(tag != null ? null : tag);
        view.clearAnimation();
        view.setAnimation(null);
        Bitmap imageBmp = null;
        Drawable d = view.getBackground();
        if(d != null && d instanceof BitmapDrawable){
            imageBmp = ((BitmapDrawable)d).getBitmap();
        }
        // Drops the drawable's callback so it keeps no reference back to the view once the view
        // lets go of it.
        if(view.getBackground() != null)
            view.getBackground().setCallback(null);
        // setBackground exists from API 16; older versions only have setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(null);
        else
            view.setBackgroundDrawable(null);
        // The background bitmap is recycled after the view has released it; image views may then
        // recycle a second bitmap taken from their content drawable below.
        if (imageBmp != null) {
            imageBmp.recycle();
        }
        imageBmp = null;
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            if(imageView.getDrawable() != null){
                d = imageView.getDrawable();
                if(d instanceof BitmapDrawable){
                    imageBmp = ((BitmapDrawable)d).getBitmap();
                }
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);
            // With a bitmap found, control falls out of the if chain to the recycle at the end;
            // without one it returns here.
            if (imageBmp == null) {
                return;
            }
        } else if (view instanceof ImageButton) {
            ImageButton imageBtn = (ImageButton)view;
            if(imageBtn.getDrawable() != null){
                d = imageBtn.getDrawable();
                if(d instanceof BitmapDrawable){
                    imageBmp = ((BitmapDrawable)d).getBitmap();
                }
                imageBtn.getDrawable().setCallback(null);
            }
            imageBtn.setImageDrawable(null);
            imageBtn.setOnClickListener(null);
            if (imageBmp == null) {
                return;
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView)view;
            textView.setText(null);
            textView.setOnClickListener(null);
            return;
        } else if (view instanceof Button) {
            Button button = (Button)view;
            button.setText(null);
            button.setOnClickListener(null);
            return;
        } else if (view instanceof WebView) {
            WebView webView = (WebView)view;
            int count = webView.getChildCount();
            for (int i = 0; i < count; i++) {
                recycleView(webView.getChildAt(i));
            }
            webView.removeAllViewsInLayout();
            webView.setOnTouchListener(null);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView.destroyDrawingCache();
            return;
        } else if (view instanceof ViewFlipper) {
            ViewFlipper viewFlipper = (ViewFlipper)view;
            int count = viewFlipper.getChildCount();
            for (int i = 0; i < count; i++) {
                recycleView(viewFlipper.getChildAt(i));
            }
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.removeAllViewsInLayout();
            viewFlipper.setOnClickListener(null);
            viewFlipper.setOnTouchListener(null);
            return;
        } else if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout)view;
            frameLayout.setForeground(null);
            int count = frameLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                recycleView(frameLayout.getChildAt(i));
            }
            frameLayout.removeAllViewsInLayout();
            frameLayout.setOnClickListener(null);
            frameLayout.setOnTouchListener(null);
            return;
        } else if (view instanceof GridView) {
            GridView gridView = (GridView)view;
            int count = gridView.getChildCount();
            for (int j = 0; j < count; j++) {
                recycleView(gridView.getChildAt(j));
            }
            gridView.removeAllViewsInLayout();
            if (gridView.getAdapter() != null) {
                gridView.setAdapter(null);
            }
            if (gridView.getOnItemClickListener() != null) {
                gridView.setOnItemClickListener(null);
            }
            gridView.setOnTouchListener(null);
            return;
        } else if (view instanceof ListView) {
            ListView listView = (ListView)view;
            int count = listView.getChildCount();
            for (int j = 0; j < count; j++) {
                recycleView(listView.getChildAt(j));
            }
            listView.removeAllViewsInLayout();
            if (listView.getAdapter() != null) {
                listView.setAdapter(null);
            }
            if (listView.getOnItemClickListener() != null) {
                listView.setOnItemClickListener(null);
            }
            listView.setOnTouchListener(null);
            return;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                recycleView(viewGroup.getChildAt(i));
            }
            viewGroup.removeAllViewsInLayout();
            viewGroup.setOnTouchListener(null);
            return;
        } else {
            return;
        }
        // Only the ImageView and ImageButton branches get here, and only with a content bitmap;
        // every other path has already returned.
        imageBmp.recycle();
    }

    /**
     * Detaches the view, then stops and destroys it as a WebView; callers pass only WebViews, as
     * the cast requires. Null is ignored.
     */
    private void destroyWebView(final ViewGroup view) {
        if (view == null) {
            return;
        } else {
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            view.removeAllViews();
            WebView webView = (WebView)view;
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            return;
        }
    }

    /**
     * Detaches the view from its parent, then recycles its whole tree; a WebView reached this way
     * is destroyed by recycleView.
     */
    private void destroyView(final ViewGroup view) {
        Logger.logDebug("CustomRootView#destroyView");
        if (view == null) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        recycleView(view);
        view.removeAllViews();
    }

    /**
     * Clears WebViewHolder's URLs so a later onResume finds nothing to reload, then calls onFinish
     * and drops the delegate, so any later callback finds no delegate and onFinish cannot be
     * delivered twice.
     */
    private void finishView(){
        Logger.debug("CustomRootWebView", "finishView");
        WebViewHolder.getInstance().setUrl("");
        WebViewHolder.getInstance().setRetryUrl("");
        Logger.debug("CustomRootWebView", "finishView\u3000url:" + WebViewHolder.getInstance().getUrl() + " retryUrl:" + WebViewHolder.getInstance().getRetryUrl());
        htmlLoaded = false;
        if(getDelegate() != null) {
            getDelegate().onFinish();
            setDelegate(null);
        }
        Logger.debug("snwWebView", "finishWebView_4");
    }

    /**
     * Before initView has created handler this only sets the flag; otherwise the connection is
     * disconnected and the closing animation is posted so it starts on the handler's thread.
     */
    public void finishWebView(){
        Logger.debug("snwWebView", "finishWebView");
        setFinishFlg(true);
        if(handler != null) {
            if(httpConnection != null){
                httpConnection.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("snwWebView", "finishWebView_2");
                    setFinishAnimationWebView(animeType);
                    Logger.debug("snwWebView", "finishWebView_3");
                }
            });
        }

        Logger.debug("snwWebView", "finishWebView_");
    }

    /**
     * Starts the closing animation for the given anime type. If another animation is still running
     * it returns, and onAnimationEnd calls this again through finishFlag. RIGHT, DOWN and STOP
     * animate in DIS_START mode, whose end hides the view and runs finishView; NODE runs
     * finishView at once; LEFT, TOP and IN_OUT start nothing here.
     */
    private void setFinishAnimationWebView(int anim){
        Logger.debug("snwWebView", "[animeType:" + anim + "]");
        // Marks the close so that an initView running afterwards without reusing rootView ends in
        // finishView too.
        renewCancelled = true;

        if(webViewGroup != null) {
            webViewGroup.setVisibility(VISIBLE);
        }

        if(animationObject != null || webViewGroup == null){
            Logger.debug("snwWebView", "cancel:" + animationObject + "/" + webViewGroup);
            return;
        }

        switch (AnimeType.fromIndex(anim)){
            case WEB_ANIME_TYPE_LEFT:
                break;
            case WEB_ANIME_TYPE_RIGHT:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_right_out_animation, AnimationObject.AnimationMode.DIS_START, this);
                this.webViewGroup.startAnimation(animationObject.getAnimation());
                Logger.debug("snwWebView", "anim close");
                break;
            case WEB_ANIME_TYPE_TOP:
                break;
            case WEB_ANIME_TYPE_DOWN:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_up_out_animation, AnimationObject.AnimationMode.DIS_START, this);
                this.webViewGroup.startAnimation(animationObject.getAnimation());
                break;
            case WEB_ANIME_TYPE_STOP:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_stop_animation, AnimationObject.AnimationMode.DIS_START, this);
                this.webViewGroup.startAnimation(animationObject.getAnimation());
                Logger.debug("snwWebView", "anim stop");
                break;
            case WEB_ANIME_TYPE_IN_OUT:
                break;
            case WEB_ANIME_TYPE_NODE:
                finishView();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the opening animation. RIGHT and DOWN use SHOW_START, STOP uses STOP, and IN_OUT uses
     * DIS_START, so an IN_OUT view is hidden and finished when its animation ends unless a dialog
     * is still pending. Nothing happens without a WebView or while another animation runs.
     */
    private void setAnimationWebView(int anim){
        Logger.debug("snwWebView", "[animeType:" + anim + "]");
        if(webViewGroup != null) {
            webViewGroup.setVisibility(VISIBLE);
        } else {
            return;
        }

        if(animationObject != null){
            return;
        }

        switch (AnimeType.fromIndex(anim)) {
            case WEB_ANIME_TYPE_LEFT:
                break;
            case WEB_ANIME_TYPE_RIGHT:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_right_animation, AnimationObject.AnimationMode.SHOW_START, this);
                webViewGroup.startAnimation(animationObject.getAnimation());
                webViewGroup.invalidate();
                Logger.debug("snwWebView", "anim open");
                break;
            case WEB_ANIME_TYPE_TOP:
                break;
            case WEB_ANIME_TYPE_DOWN:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_up_animation, AnimationObject.AnimationMode.SHOW_START, this);
                webViewGroup.startAnimation(animationObject.getAnimation());
                break;
            case WEB_ANIME_TYPE_STOP:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_stop_animation, AnimationObject.AnimationMode.STOP, this);
                webViewGroup.startAnimation(animationObject.getAnimation());
                webViewGroup.invalidate();
                Logger.debug("snwWebView", "anim stop");
                break;
            case WEB_ANIME_TYPE_IN_OUT:
                animationObject = new AnimationObject();
                animationObject.loadAnimation(getContext(), R.anim.view_in_out_animation, AnimationObject.AnimationMode.DIS_START, this);
                webViewGroup.startAnimation(animationObject.getAnimation());
                Logger.debug("snwWebView", "anim in out");
                break;
            case WEB_ANIME_TYPE_NODE:
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Logger.debug("CustomRootWebView", "onAnimationEnd");

        if (animationObject != null) {
            // The mode is read before the object is cleared; clearing first lets the closing
            // animation started below create a new one.
            AnimationObject.AnimationMode mode = animationObject.getMode();
            animationObject = null;

            if(webViewGroup != null) {
                webViewGroup.setAnimation(null);
                webViewGroup.invalidate();

                // A closing-mode animation hides the view. When a dialog exists and the page or
                // dialog is still active, only pageLoading is cleared and the view stays for the
                // dialog; otherwise finishView is posted to run after this callback returns.
                if(mode == AnimationObject.AnimationMode.DIS_START){
                    webViewGroup.setVisibility(INVISIBLE);
                    if(hasHtmlDialog() && isLoadingOrDialog()) {
                        pageLoading = false;
                    } else if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishView();
                            }
                        });
                    }
                } else if(isFinished()) {
                    // A close asked for while this animation ran starts now.
                    setFinishAnimationWebView(animeType);
                }
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Reinitializes this layout for a new page: every argument replaces the matching field,
     * resumedUrl and layoutDone are cleared, and initView runs at once. Callers follow with
     * applyWebViewLayout, as onResume does.
     */
    public void createWebView(int type, int anim, boolean myPlay, String html, String url, boolean showDialog){
        viewType = type;
        viewPage = 0;
        animeType = anim;
        myPlayData = myPlay;
        showDialogOnInit = showDialog;
        tmpHtml = html;
        baseUrl = url;
        resumedUrl = null;
        layoutDone = false;

        initView();
        Logger.debug("CustomRootWebView", "createWebView url:" + url + " | tmphtml:" + html);
    }

    //
    // WebViewの初期化
    // WebViewClientの設定
    //
    private void initWebView(final ViewGroup wGroup, boolean htmlFlag){
        // Configures a WebView, the main one or the dialog, installing SnwWebViewClient for URL
        // pages or HtmlWebViewClient when htmlFlag is set, and copies the session cookie in for
        // baseUrl.
        Logger.debug("CustomRootWebView", "initWebView : ishtml = " + htmlFlag + " / mUrl = " + baseUrl);
        WebView webView = (WebView)wGroup;
        webView.getSettings().setJavaScriptEnabled(true);
        // Remote inspection of page contents is turned on only in debug builds from API 19.
        if (Debug.DEBUG && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // From API 21 a secure page may load plain-HTTP subresources.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if(!htmlFlag){
            webView.setWebViewClient(new SnwWebViewClient(this));
        }else{
            webView.setWebViewClient(new HtmlWebViewClient(this));
        }
        webView.setWebChromeClient(new CustomWebChromeClient());
        // Without a wide viewport the page lays out at the view's own width; overview mode zooms
        // out to fit content wider than that.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        // When HttpConnection holds a cid cookie, every WebView cookie is removed and only that
        // one is set for baseUrl, so a cookie printing as cid=X is stored as cid=X;path=/; for
        // that URL. Third-party cookies are allowed for this WebView too.
        if(baseUrl != null) {
            HttpCookie cookie = HttpConnection.getCookie("cid");
            if(cookie != null){
                String cookieStr = cookie.toString() + ";";
                CookieManager manager = CookieManager.getInstance();
                manager.setAcceptCookie(true);
                manager.removeAllCookies(null);
                manager.setCookie(baseUrl, cookieStr + "path=/;");
                manager.setAcceptThirdPartyCookies(webView, true);
            }
        }

        // The task is cleared only after it returns, so one that throws stays set for the next
        // initWebView.
        Runnable task = pendingTask;
        if(task != null) {
            task.run();
            pendingTask = null;
        }
    }

    /**
     * Client for URL pages. It holds the layout weakly so the WebView's reference to its client
     * does not keep this layout alive.
     */
    public static class SnwWebViewClient extends WebViewClient {
        WeakReference<CustomRootWebView> viewRef;

        public SnwWebViewClient(CustomRootWebView wv){
            viewRef = new WeakReference<>(wv);
        }

        /**
         * Both overloads, the string one for older platforms and the request one from API 24, go
         * through the same logic.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlInternal(view, url);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlInternal(view, request.getUrl().toString());
        }

        public boolean shouldOverrideUrlInternal(WebView view, String url) {
            Logger.debug("snwWebViewClient", "shouldOverrideUrlLoading() / Url:" + url);
            boolean autoMode = false;
            boolean simuMode = false;
            // Touches are ignored from here until the page finishes, fails or times out.
            viewRef.get().pageReady = false;
            if(viewRef.get().getDelegate() != null){
                autoMode = viewRef.get().getDelegate().isAutoMode();
                if (autoMode) {
                    simuMode = viewRef.get().getDelegate().isSimuMode();
                }
                viewRef.get().getDelegate().onUrlLoad(url);
            }
            // Read before anything loads so it can become the retry URL once the new load is under
            // way.
            String previousUrl = WebViewHolder.getInstance().getUrl();
            if (url.startsWith("seven://")) {
                Logger.debug("NewSeven", "launch");
                if(viewRef.get().getDelegate() != null) {
                    viewRef.get().getDelegate().onSevenLaunch(url);
                }
                return true;
            } else if (url.startsWith("cacheclear://")) {
                // Clears the cache, including files on disk, and reloads the current page instead
                // of navigating.
                WebView wv = (WebView)viewRef.get().webViewGroup;
                wv.clearCache(true);
                wv.reload();
                return true;
            }
            String newUrl = viewRef.get().appendNormalFlag(url);

            // Adds simu=1 only in auto mode outside simu mode, choosing ? or & by whether the
            // rewritten URL already has a query: a plain path gets ?simu=1, one ending in ?x=1
            // gets &simu=1, and one already carrying simu=1 is left alone.
            if (!url.contains("?simu=1") && !newUrl.contains("?") && autoMode && !simuMode) {
                newUrl += "?simu=1";
            } else if (!url.contains("simu=1") && autoMode && !simuMode) {
                newUrl += "&simu=1";
            }

            // Placeholder values in the query are replaced: offer=flg becomes offer=0, and
            // model_res_type=num takes the string returned by the native method.
            if(url.contains("offer=flg")){
                newUrl = newUrl.replace("offer=flg","offer=0");
            }
            if(url.contains("model_res_type=num")){
                String param = nativeModelResTypeParam();
                newUrl = newUrl.replace("model_res_type=num", "model_res_type=" + param);
            }
            if(url.contains("?portal_app_ver=0")){
                String appVer = sevenActivity.getInstance().getVersion();
                int index = appVer.indexOf("_");
                appVer = (index == -1) ? appVer : appVer.substring(0, index);
                appVer += ".";
                String portalVer = sevenActivity.getInstance().getPortalVersion();
                appVer += Pattern.compile("\\.").matcher(portalVer).replaceAll("");
                appVer += ".";
                appVer += nativeSnwSdkVersion();

                newUrl = newUrl.replace("?portal_app_ver=0", "?portal_app_ver=" + appVer);
            }

            if (viewRef.get().getDelegate() != null) {
                viewRef.get().getDelegate().onPageStart();
            }
            viewRef.get().loadingUrl = true;
            BufferedReader reader = null;
            // loadUrl runs here on the WebView's own thread; if it throws, the connection's error
            // stream is logged when there is a connection, and the delegate gets onError either
            // way.
            try {
                Logger.debug("snwWebViewClient", "RunUrl:" + url);
                ((WebView)viewRef.get().webViewGroup).loadUrl(newUrl);
            } catch (Exception e) {
                e.printStackTrace();
                viewRef.get().loadingUrl = false;
                if(viewRef.get().httpConnection != null){
                    InputStream in = null;
                    try{
                        in = viewRef.get().httpConnection.getErrorStream();
                        reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Logger.error("WebView", line);
                        }
                    } catch(Exception ex){
                        ex.printStackTrace();
                    } finally{
                        if(in != null){
                            try {
                                in.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                        if(viewRef.get().getDelegate() != null){
                            viewRef.get().getDelegate().onError();
                        }
                    }
                } else {
                    if(viewRef.get().getDelegate() != null) {
                        viewRef.get().getDelegate().onError();
                    }
                }
            } finally {
                // Runs on both paths, closing the reader and disconnecting the connection after
                // every attempt.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(viewRef.get().httpConnection != null){
                    viewRef.get().httpConnection.disconnect();
                }
            }
            // The URL showing before this call becomes the retry URL and the rewritten one the
            // current URL; onPageFinished clears the retry URL once the page arrives.
            WebViewHolder.getInstance().setRetryUrl(previousUrl);
            WebViewHolder.getInstance().setUrl(newUrl);
            // The rewritten URL is already loading, so the WebView does not load the original too.
            return true;
        }

        /**
         * Every page start replaces the watchdog: if neither onPageFinished nor a main-frame error
         * cancels it within 30000 ms, the load is stopped on the handler's thread, the delegate
         * gets onError and pageReady is set. The timer thread is a daemon thread.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("snwWebViewClient", "onPageStarted() / Url:" + url);

            if(viewRef.get().timer != null) {
                viewRef.get().timer.cancel();
                viewRef.get().timer = null;
            }
            viewRef.get().timer = new Timer(true);
            viewRef.get().timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    if(viewRef.get().handler != null) {
                        viewRef.get().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.stopLoading();
                                if(viewRef.get().getDelegate() != null) {
                                    viewRef.get().getDelegate().onError();
                                }
                                viewRef.get().pageReady = true;
                            }
                        });
                    }
                }
            }, 30000);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            Logger.debug("snwWebViewClient", "onPageFinished() / Url:" + url);
            // The WebView's current URL is what gets stored and reported, not the callback
            // argument.
            final String loadedUrl = view.getUrl();
            // The holder is updated only while a URL is tracked; after finishView has emptied it,
            // a late page finish leaves it empty so onResume does not reload a closed page.
            String oldURL = WebViewHolder.getInstance().getUrl();
            if(oldURL != null && !oldURL.isEmpty()){
                Logger.debug("snwWebViewClient", "onPageFinished() / update:" + oldURL + " -> " + loadedUrl);
                WebViewHolder.getInstance().setRetryUrl("");
                WebViewHolder.getInstance().setUrl(loadedUrl);
            }

            if(viewRef.get().timer != null) {
                viewRef.get().timer.cancel();
                viewRef.get().timer = null;
            }
            // Delegate work and pageReady are posted so they run on the handler's thread after
            // this callback returns.
            if(viewRef.get().handler != null) {
                viewRef.get().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(viewRef.get().getDelegate() != null) {
                            viewRef.get().getDelegate().onPageLoaded(loadedUrl);
                        }
                        if(viewRef.get().reloadPending){
                            viewRef.get().reloadPending = false;
                            if(viewRef.get().getDelegate() != null) {
                                viewRef.get().getDelegate().hideWaitDialog(0);
                            }
                        }
                        viewRef.get().pageReady = true;
                    }
                });
            }
        }

        /**
         * Basic credentials from HttpConnection are given only to the host of the base URL; any
         * other host gets the default handling.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Logger.debug("snwWebViewClient", "onReceivedHttpAuthRequest()");
            if (isBaseHost(host)) {
                handler.proceed(HttpConnection.basicId, HttpConnection.basicPass);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.debug("snwWebViewClient", "onReceivedError()");
            // An image or script that fails leaves the page itself loading.
            if (!request.isForMainFrame()) {
                return;
            }
            // A failed main-frame load ends the attempt: the watchdog is cancelled so onError is
            // not reported a second time at timeout, and pageReady lets touches through again.
            if(viewRef.get().timer != null) {
                viewRef.get().timer.cancel();
                viewRef.get().timer = null;
            }
            if(viewRef.get().getDelegate() != null) {
                viewRef.get().getDelegate().onError();
            }
            viewRef.get().pageReady = true;
            super.onReceivedError(view,request,error);
        }
    }

    public static class HtmlWebViewClient extends WebViewClient {
        WeakReference<CustomRootWebView> viewRef;

        public HtmlWebViewClient(CustomRootWebView wv){
            viewRef = new WeakReference<>(wv);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlInternal(view, url);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlInternal(view, request.getUrl().toString());
        }

        public boolean shouldOverrideUrlInternal(WebView view, String url) {
            Logger.debug("snwHtmlWebViewClient", "Url:" + url);
            viewRef.get().pageReady = false;
            if (url.startsWith("seven://")){
                Logger.debug("snwHtmlWebViewClient", "shouldOverrideUrlLoading");
                if(viewRef.get().getDelegate() != null) {
                    viewRef.get().getDelegate().onSevenScheme(url);
                } else {
                    Logger.debug("snwHtmlWebViewClient", "delegate null");
                }
                return true;
            }else if (url.startsWith("cacheclear://")){
                if(viewRef.get().webViewGroup != null) {
                    WebView wv = (WebView) viewRef.get().webViewGroup;
                    wv.clearCache(true);
                    wv.reload();
                }
                return true;
            }

            if(viewRef.get().getDelegate() != null) {
                viewRef.get().getDelegate().onUrlLoad(url);
            }

            // True in every case, so links inside the HTML never replace it.
            return true;
        }

        /**
         * Reports the callback's url argument, unlike SnwWebViewClient, and leaves reloadPending
         * untouched.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            if(viewRef.get().handler != null) {
                viewRef.get().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(viewRef.get().getDelegate() != null) {
                            viewRef.get().getDelegate().onPageLoaded(url);
                        }
                        viewRef.get().pageReady = true;
                    }
                });
            }
        }

        /**
         * From API 23, only main-frame failures are reported, as an error code through onLoadError
         * rather than onError.
         */
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.debug("", "onReceivedError:(" + error.getErrorCode() + ") " + error.getDescription() + " [" + request.getUrl().toString() + "]");
            if (!request.isForMainFrame()) {
                return;
            }
            if(viewRef.get().getDelegate() != null) {
                viewRef.get().getDelegate().onLoadError(error.getErrorCode());
            }
            viewRef.get().pageReady = true;
            super.onReceivedError(view, request, error);
        }

        /**
         * Older callback form; it reports the code through onLoadError the same way.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.debug("", "onReceivedError:(" + errorCode + ") " + description + " [" + failingUrl + "]");
            if(viewRef.get().getDelegate() != null) {
                viewRef.get().getDelegate().onLoadError(errorCode);
            }
            viewRef.get().pageReady = true;
            super.onReceivedError(view,errorCode,description,failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Logger.debug("", "onReceivedHttpAuthRequest");
            if (isBaseHost(host)) {
                handler.proceed(HttpConnection.basicId, HttpConnection.basicPass);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    }

    /**
     * Case-insensitive match of host against the host part of sevenActivity's base URL; a null
     * base, host or parsed host gives false.
     */
    private static boolean isBaseHost(String host) {
        String base = sevenActivity.getBaseUrl();
        if (base == null || host == null) {
            return false;
        }
        String baseHost = Uri.parse(base).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(host);
    }

    /**
     * Routes page console output into Logger at the matching level; returning true keeps the
     * WebView from logging the message again itself.
     */
    public static final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            switch (consoleMessage.messageLevel()) {
                case DEBUG:
                    Logger.debug("WebView", consoleMessage.message());
                    break;
                case ERROR:
                    Logger.error("WebView", consoleMessage.message());
                    break;
                case LOG:
                    Logger.info("WebView", consoleMessage.message());
                    break;
                case TIP:
                    Logger.verbose("WebView", consoleMessage.message());
                    break;
                case WARNING:
                    Logger.warn("WebView", consoleMessage.message());
                    break;
            }
            return true;
        }

        /**
         * Shows the alert text as a short toast, then returns the default result so the WebView's
         * own alert handling still runs.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(final WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }
    }

    /**
     * Builds or reuses the view tree, configures the WebView and starts the first load from the
     * current fields; createWebView calls it after setting them.
     */
    public void initView(){
        Logger.debug("CustomRootWebView", "init()");
        htmlLoaded = false;
        loadingUrl = false;
        reloadPending = false;
        finishFlag = false;
        Logger.info("CustomRootWebView", "webView type:[" + viewType + "]");
        Logger.info("CustomRootWebView", "webView animeType:[" + animeType + "]");
        timer = null;
        // The level is only logged.
        final int accelerationLevel = (getDelegate() != null) ? getDelegate().getAccelerationLevel() : 0;
        Logger.info("CustomRootWebView", "activityAcceleration:[" + accelerationLevel + "]");
        // Three cases follow. Ready with no rootView: inflate and add. Ready with a kept rootView:
        // reuse it without adding it again and clear renewCancelled. Not ready: always inflate and
        // add a fresh one, leaving renewCancelled as it was.
        boolean needRebuild = SevenApplication.ready && rootView == null;

        if (!SevenApplication.ready || rootView == null) {
            rootView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.activity_web, null);
        }
        if (SevenApplication.ready && !needRebuild) {
            renewCancelled = false;
        } else {
            this.addView(rootView);
        }

        // The touch listener is reinstalled on each init, replacing the previous one.
        rootView.setOnTouchListener(new WebViewTouchListener());

        webViewGroup = rootView.findViewById(R.id.webView);
        webViewGroup.setBackgroundColor(Color.TRANSPARENT);

        Logger.debug("WebView", "GPU Acceleration on");
        renderMode = 2;
        // Both the WebView and its container draw through hardware layers.
        webViewGroup.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        rootView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        WebView wv = (WebView)webViewGroup;
        // pauseTimers in onPause stops timers for every WebView in the process, so they are
        // resumed before any load.
        wv.resumeTimers();
        if(tmpHtml == null || tmpHtml.equals("")){
            initWebView(webViewGroup, false);
        } else {
            initWebView(webViewGroup, true);
        }

        if(visibleFlag) {
            rootView.setVisibility(View.VISIBLE);
        }else {
            rootView.setVisibility(View.GONE);
        }
        handler = new Handler();
        animationObject = null;

        // A my-play view loads nothing now; its HTML comes later through setMyPlayDataHtml.
        if (myPlayData){
            if(getDelegate() != null) {
                getDelegate().onShow();
            }
            Logger.debug("WebView", "isMyPlayData");
        }else {
            if(tmpHtml != null && !tmpHtml.equals("")){
                webViewGroup.setBackgroundColor(Color.TRANSPARENT);
                loadHtmlData(webViewGroup, "file:///", tmpHtml, null, false);
                htmlLoaded = true;
                pageLoading = true;
                WebViewHolder.getInstance().setWebType(WebType.fromIndex(viewType));
                if(!renewCancelled) {
                    WebViewHolder.getInstance().setAnimeType(AnimeType.fromIndex(animeType));
                }
            }else{
                // The start URL is recorded first, so onResume can relaunch it if the activity
                // pauses before the page arrives.
                WebViewHolder.getInstance().setUrl(baseUrl);
                WebViewHolder.getInstance().setWebType(WebType.fromIndex(viewType));
                if(!renewCancelled) {
                    WebViewHolder.getInstance().setAnimeType(AnimeType.fromIndex(animeType));
                }

                // With a reused tree and no opening animation, a STOP-mode animation still runs;
                // its end does not hide the view, but a close asked for meanwhile waits until
                // onAnimationEnd.
                if(SevenApplication.ready && AnimeType.fromIndex(animeType) == AnimeType.WEB_ANIME_TYPE_NODE) {
                    animationObject = new AnimationObject();
                    animationObject.loadAnimation(getContext(), R.anim.view_up_animation, AnimationObject.AnimationMode.STOP, this);
                    webViewGroup.startAnimation(animationObject.getAnimation());
                    webViewGroup.invalidate();
                }
                launchUrl(baseUrl);
                pageLoading = true;
            }
        }

        if(showDialogOnInit) {
            this.closeHtmlDialogView();
        }

        // A close that started before this init, with rootView not reused, finishes now instead of
        // showing the new page.
        if(renewCancelled){
            Logger.debug("WebView", "renew cancel");
            finishView();
        }
    }

    public boolean hasHtmlDialog(){
        return htmlDialogGroup != null;
    }

    public boolean isFinished(){
        return finishFlag;
    }

    public boolean isPageLoading(){
        return pageLoading;
    }

    /**
     * onAnimationEnd uses this to keep the view alive for a dialog after a closing animation.
     */
    public boolean isLoadingOrDialog(){
        return pageLoading || htmlDialogShown;
    }

    public void launchUrl(final String url) {
        Logger.debug("snwWebView", "snwWebView::launch" + renderMode + "  " + url);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Logger.debug("snwWebView", "snwWebView::launch#run" + renderMode);
                try {
                    boolean autoMode = false;
                    boolean simuMode = false;
                    if(getDelegate() != null) {
                        autoMode = getDelegate().isAutoMode();
                        if (autoMode) {
                            simuMode = getDelegate().isSimuMode();
                        }

                        if (url.startsWith("seven://")) {
                            Logger.debug("NewSeven", "launch");
                            if(getDelegate() != null) {
                                getDelegate().onSevenLaunch(url);
                            }
                            loadingUrl = false;
                            return;
                        } else if (url.startsWith("cacheclear://")) {
                            // WebView calls belong on the main thread, like the loadUrl below.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WebView wv = (WebView) webViewGroup;
                                    wv.clearCache(true);
                                    wv.reload();
                                }
                            });
                            return;
                        }
                    }
                    // Same rewriting as in shouldOverrideUrlInternal: normal flag, simu=1, offer
                    // and model_res_type.
                    String urlData = appendNormalFlag(url);

                    if (!url.contains("?simu=1") && !urlData.contains("?") && autoMode && !simuMode) {
                        urlData += "?simu=1";
                    } else if (!url.contains("simu=1") && autoMode && !simuMode) {
                        urlData += "&simu=1";
                    }

                    if(url.contains("offer=flg")){
                        urlData = urlData.replace("offer=flg","offer=0");
                    }
                    if(url.contains("model_res_type=num")){
                        String param = nativeModelResTypeParam();
                        urlData = urlData.replace("model_res_type=num", "model_res_type=" + param);
                    }

                    final String finalUrl = urlData;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WebView wv = (WebView) webViewGroup;
                            wv.loadUrl(finalUrl);
                        }
                    });
                    // Called from the worker right after posting, so the delegate may hear of the
                    // URL before the WebView starts loading it.
                    if(getDelegate() != null) {
                        getDelegate().onUrlLoad(finalUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(getDelegate() != null && threadId == Thread.currentThread().getId()){
                        getDelegate().onError();
                    }
                }
            }
        });

        // Recorded before start, so the new thread's catch block already sees its own id as the
        // newest.
        threadId = thread.getId();
        thread.start();
    }

    /**
     * Prefixes the text with javascript: and loads it into the main view, so f() is loaded as
     * javascript:f(); without a view nothing happens.
     */
    public void evaluateJs(final String url) {
        if(webViewGroup != null) {
            WebView wv = (WebView) webViewGroup;
            if (wv != null) {
                String js = "javascript:" + url;
                wv.loadUrl(js);
            }
        }
    }

    public View getWebView(){
        return webViewGroup;
    }

    /**
     * Logs but still returns null; finishView and onDestroyView clear the delegate, so every
     * caller checks for null.
     */
    public CustomRootWebViewDelegate getDelegate(){
        if(delegate == null)
        {
            Logger.logDebug( "CustomRootWebViewDelegate getDelegate : null");
        }

        return delegate;
    }

    public void setDelegate(CustomRootWebViewDelegate delegate){
        Logger.logDebug("webView SetDelegate : " + delegate);
        this.delegate = delegate;
    }

    /**
     * Removes as many leading characters as the base URL has, without checking that url starts
     * with it, adds a trailing slash and compares the rest with two fixed paths. With base B,
     * B/top gives /top/ and matches, while B/top?a=1 gives /top?a=1/ and does not. Any exception
     * counts as no match.
     */
    private boolean isCustomPageUrl(String url) {
        boolean isCustomPage = false;

        // URLから゛ベースのドメイン部分”を取り除く
        try {
            String baseUrl = sevenActivity.getBaseUrl();
            String relativeURL = url;
            if (baseUrl != null) {
                if (relativeURL.length() > baseUrl.length()) {
                    relativeURL = relativeURL.substring(baseUrl.length());
                }
            }
            if (relativeURL.length() > 1) {
                String lastStr = relativeURL.substring(relativeURL.length() - 1);
                if (lastStr.compareTo("/") != 0) {
                    relativeURL = relativeURL + "/";
                }
            }
            if (relativeURL.compareTo("/top/") == 0) { // トップページ
                isCustomPage = true;
            } else if (relativeURL.compareTo("/nextavatarskill/strengthcomposition/") == 0) { // スキル強化合成
                isCustomPage = true;
            }
        } catch (Exception e) {
            Logger.logDebug("!!! Error isCustomPageUrl:" + url);
            e.printStackTrace();
        }
        return isCustomPage;
    }

    /**
     * Only the two custom pages get a trailing slash and is_normal=1, so B/top becomes
     * B/top/?is_normal=1; every other URL is returned unchanged.
     */
    private String appendNormalFlag(String url) {
        String normalUrl = url;
        if (isCustomPageUrl(normalUrl)) {
            try {
                // 最後に ”/” をつける
                if (url.length() > 1) {
                    String lastStr = url.substring(url.length() - 1);
                    if (lastStr.compareTo("/") != 0) {
                        url = url + "/";
                    }
                }
            } catch (Exception e) {

            } finally {
                // 末尾に "is_normal=1" GETパラメータを付加
                if (!url.contains("?")) {
                    normalUrl = url + "?is_normal=1";
                } else {
                    normalUrl = url + "&is_normal=1";
                }
            }
        } else {
            normalUrl = url;
        }
        return normalUrl;
    }

    /**
     * The flagged URL goes to launchUrl, which flags again; since B/top/?is_normal=1 no longer
     * reduces to a custom path, the flag is not added twice.
     */
    public void loadPageUrl(final String url, final String retry) {
        if(webViewGroup != null) {
            Logger.debug("CustomRootWebView", "WebView");
            WebView wv = (WebView) webViewGroup;
            if (wv != null) {
                launchUrl(appendNormalFlag(url));
            }
        }
    }

    /**
     * Loads data into the given WebView as UTF-8 HTML, with the flagged reference as base URL and
     * htmlEncode as history URL. simu=1 is appended only when data is null, and nothing loads
     * without a delegate.
     */
    private void loadHtmlData(final ViewGroup wGroup, String reference, String data, String htmlEncode, boolean history){
        if(getDelegate() == null){
            Logger.debug("WebViewResponseHeader#load", "delegate: null");
            return;
        }

        if (getDelegate().isAutoMode() && data == null && !reference.contains("simu=1") && !getDelegate().isSimuMode()) {
            if (!reference.contains("?")) {
                reference += "?simu=1";
            } else {
                reference += "&simu=1";
            }
        }

        String addFlgRef = appendNormalFlag(reference);
        WebView wv = (WebView)wGroup;
        wv.loadDataWithBaseURL(addFlgRef, data, "text/html", "utf-8", htmlEncode);
    }

    public void retryWebView(final String url){
        Logger.logDebug("retryWebView");

        if (webViewGroup != null) {
            //最低限の個別処理(seven://)
            if (url.startsWith("seven://")) {
                Logger.debug("NewSeven", "launch : " + url);
                if(getDelegate() != null) {
                    getDelegate().onSevenLaunch(url);
                }
                return;
            } else if (url.startsWith("cacheclear://")) {
                WebView wv = (WebView) webViewGroup;
                wv.clearCache(true);
                wv.reload();
                return;
            }

            boolean autoMode = false;
            boolean simuMode = false;
            if(getDelegate() != null) {
                autoMode = getDelegate().isAutoMode();
                if (autoMode) {
                    simuMode = getDelegate().isSimuMode();
                }
            }
            String baseUrl = url;

            if (!url.contains("?simu=1") && !url.contains("?") && autoMode && !simuMode) {
                baseUrl += "?simu=1";
            } else if (!url.contains("simu=1") && autoMode && !simuMode) {
                baseUrl += "&simu=1";
            }

            if(url.contains("offer=flg")){
                baseUrl = baseUrl.replace("offer=flg","offer=0");
            }
            if(url.contains("model_res_type=num")){
                String param = nativeModelResTypeParam();
                baseUrl = baseUrl.replace("model_res_type=num", "model_res_type=" + param);
            }
            final String finalUrl = baseUrl;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    BufferedReader reader = null;
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WebView wv = (WebView) webViewGroup;
                                wv.loadUrl(finalUrl);
                            }
                        });
                        if(getDelegate() != null) {
                            getDelegate().onUrlLoad(finalUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(httpConnection != null){
                            InputStream in = null;
                            try{
                                in = httpConnection.getErrorStream();
                                reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    Logger.error("WebView", line);
                                }
                            } catch(Exception ex){
                                ex.printStackTrace();
                            } finally{
                                if(in != null){
                                    try {
                                        in.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                                if(getDelegate() != null) {
                                    getDelegate().onError();
                                }
                            }
                        }
                    } finally {
                        if(reader != null){
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if(httpConnection != null){
                            httpConnection.disconnect();
                        }
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Stops the current page and detaches both clients so no further callbacks arrive. With
     * SevenApplication.ready the WebView and rootView are kept for the next createWebView, whose
     * initWebView installs clients again; otherwise both trees are torn down and the fields
     * nulled.
     */
    public void closeWebView()
    {
        Logger.logDebug("CustomRootWebView#closeWebView");
        pageLoading = false;
        Logger.logDebug("CustomRootWebView#closeWebView setUrl:"+WebViewHolder.getInstance().getUrl()+" setRetryUrl:"+WebViewHolder.getInstance().getRetryUrl());
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(webViewGroup != null) {
            // WebView窓のストップ
            WebView wv = (WebView) webViewGroup;
            // Stopping first ends any load in flight before the clients that would report it are
            // removed.
            wv.stopLoading();
            wv.setWebChromeClient(null);
            wv.setWebViewClient(null);
            if (!SevenApplication.ready) {
                destroyView(webViewGroup);
                webViewGroup = null;
                destroyView((ViewGroup) rootView);
                rootView = null;
                wv.destroy();
            }
        }
        Logger.logDebug("CustomRootWebView#closeWebView_");
    }

    class WebViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.debug("CustomRootWebView", "onTouch()");
            if (event.getAction() == MotionEvent.ACTION_UP && pageReady) {
                if (getDelegate() != null) {
                    if (!SevenApplication.nativeIsPortal()) {
                        Logger.debug("CustomRootWebView", "### WebView onTouch");
                        getDelegate().onSevenLaunch("seven://seven/?p=%7B%22action%22%3A4%7D");
                    }
                }
                return false;
            }
            return true;
        }

    }

    /**
     * Shows html in the dialog WebView on the handler's thread. While the main page is still
     * loading, the main view is hidden and the frame laid out for viewType. Without a main view
     * the HTML is only stored in tmpHtml for a later rebuild.
     */
    public void setHtmlDialogView(final String html, final int viewType){
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("CustomRootWebView", "setHtmlDialogView");
                    htmlDialogShown = true;
                    if (webViewGroup != null) {
                        // A new dialog view is made when none exists or when views are not kept; a
                        // kept one is reused.
                        if (htmlDialogGroup == null || !SevenApplication.ready) {
                            htmlDialogGroup = new WebView(getContext());
                            WebView wv = (WebView)htmlDialogGroup;
                            wv.resumeTimers();
                        }
                        if(isPageLoading()){
                            webViewGroup.setVisibility(View.GONE);
                            initWebViewFrame(viewType);
                        }
                        htmlDialogGroup.setBackgroundColor(Color.TRANSPARENT);
                        RelativeLayout rl = rootView.findViewById(R.id.waitLayout);
                        // The dialog fills waitLayout and is centred in it.
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        Logger.debug("WebView", p.toString());
                        Logger.debug("WebView", "width:" + p.width);
                        Logger.debug("WebView", "height:" + p.height);
                        p.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // With SevenApplication.ready the kept dialog view may still be in the layout.
                        rl.removeView(htmlDialogGroup);
                        rl.addView(htmlDialogGroup, p);
                        initWebView(htmlDialogGroup, true);
                        tmpHtml = html;
                        loadHtmlData(htmlDialogGroup, "file:///", tmpHtml, null, false);
                    } else {
                        tmpHtml = html;
                    }
                    Logger.debug("CustomRootWebView", "setHtmlDialogView html:" + html);
                }
            });
        }
    }

    /**
     * The flags and tmpHtml are cleared at once; the view itself is removed and destroyed later on
     * the handler's thread, and only when SevenApplication.ready is false. With no dialog the
     * delegate hears onClosed directly; with one, onClosed is not called here.
     */
    public void closeHtmlDialogView() {
        Logger.debug("snwWebView", "closeHtmlDialogView");
        htmlDialogShown = false;
        tmpHtml = "";
        if(htmlDialogGroup != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(rootView != null){
                        RelativeLayout rl = rootView.findViewById(R.id.waitLayout);
                        if(htmlDialogGroup != null) {
                            // With SevenApplication.ready the dialog WebView stays in waitLayout
                            // for the next setHtmlDialogView to reuse.
                            if (!SevenApplication.ready) {
                                rl.removeView(htmlDialogGroup);
                                destroyWebView(htmlDialogGroup);
                                htmlDialogGroup = null;
                            }
                            htmlLoaded = false;
                        }
                    }
                }
            });
        } else {
            if(getDelegate() != null) {
                getDelegate().onClosed();
            }
        }
    }

    /**
     * Clears the current URL so a resume does nothing for this page, stops the watchdog, forgets
     * any running animation without waiting for its end, tears down all three views unless
     * SevenApplication.ready, and finally drops the delegate.
     */
    public void onDestroyView(){
        Logger.logDebug("CustomRootWebview#onDestroy");
        Logger.logDebug(" close : "+WebViewHolder.getInstance().getUrl());
        WebViewHolder.getInstance().setUrl("");
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(animationObject != null){
            animationObject = null;
        }

        layoutDone = false;
        if (!SevenApplication.ready) {
            destroyView((ViewGroup)rootView);
            rootView = null;
            destroyView(webViewGroup);
            webViewGroup = null;
            destroyWebView(htmlDialogGroup);
            htmlDialogGroup = null;
        }
        setDelegate(null);
        Logger.logDebug("CustomRootWebview#onDestroy__");
    }

    /**
     * In my-play mode the HTML goes straight into the main view on the calling thread; otherwise
     * it is shown as a dialog 80 percent of the display high, built on the handler's thread, or
     * stored when there is no main view yet.
     */
    public void setMyPlayDataHtml(final String html)
    {
        if (myPlayData) {
            webViewGroup.setBackgroundColor(Color.TRANSPARENT);
            loadHtmlData(webViewGroup, "file:///", html, null, false);
            htmlLoaded = true;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("WebView", "setHtmlDialogView");
                    if (webViewGroup != null) {
                        if(htmlDialogGroup == null || !SevenApplication.ready) {
                            htmlDialogGroup = new WebView(getContext());
                        }
                        htmlDialogGroup.setBackgroundColor(Color.TRANSPARENT);
                        RelativeLayout rl = rootView.findViewById(R.id.waitLayout);
                        // The height rounds to nearest: a 1920-pixel display gives 1536.5, stored
                        // as 1536.
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int)((float)displayHeight * 0.8f + 0.5f));
                        Logger.debug("WebView", p.toString());
                        Logger.debug("WebView", "width:" + p.width);
                        Logger.debug("WebView", "height:" + p.height);
                        p.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // With SevenApplication.ready the kept dialog view may still be in the layout.
                        rl.removeView(htmlDialogGroup);
                        rl.addView(htmlDialogGroup, p);
                        initWebView(htmlDialogGroup, true);
                        loadHtmlData(htmlDialogGroup, "file:///", html, null, false);
                    } else {
                        tmpHtml = html;
                    }
                }
            });
        }
    }

    /**
     * pauseTimers is process-wide and stops every WebView, so timers are paused only when
     * sevenActivity.nativeIsShowingPlatformWebView() returns false.
     */
    public void onPause()
    {
        Logger.logDebug("CustomRootWebView#onPause");
        if (webViewGroup != null && !sevenActivity.nativeIsShowingPlatformWebView()) {
            WebView wv = (WebView)webViewGroup;
            wv.pauseTimers();
        }
        if (htmlDialogGroup != null && !sevenActivity.nativeIsShowingPlatformWebView()) {
            WebView wv = (WebView)htmlDialogGroup;
            wv.pauseTimers();
        }
        Logger.logDebug("CustomRootWebView#onPause_");
    }

    /**
     * Only logs.
     */
    public void onStop()
    {
        Logger.logDebug("CustomRootWebView#onStop");
        Logger.logDebug("CustomRootWebView#onStop_");
    }

    /**
     * First relaunches the retry or current URL in an existing main view, or reloads it when no
     * URL and no HTML are held. Then it rebuilds: with no main view but a tracked URL, a URL view
     * is created from resumedUrl, the retry URL or the current URL in that order of preference and
     * dialog HTML is restored; with no view but HTML, an HTML view is created; with
     * SevenApplication.ready and a view, createWebView runs again on the kept tree.
     */
    public void onResume()
    {
        Logger.logDebug("CustomRootWebView#onResume");
        if(webViewGroup != null) {
            WebView wv = (WebView) webViewGroup;
            wv.resumeTimers();
            if(WebViewHolder.getInstance().getUrl() != null && WebViewHolder.getInstance().getUrl() != "") {
                String retry = WebViewHolder.getInstance().getRetryUrl();
                String url = (retry != null && retry.length() > 0) ?
                        WebViewHolder.getInstance().getRetryUrl() : WebViewHolder.getInstance().getUrl();
                launchUrl(url);
            } else if(tmpHtml == null || tmpHtml.equals("")){
                // No URL tracked and no inline HTML held, so the page simply reloads.
                wv.reload();
            }
        }
        if (htmlDialogGroup != null) {
            WebView wv = (WebView)htmlDialogGroup;
            wv.resumeTimers();
        }

        Logger.logDebug("CustomRootWebView#onResume : "+ WebViewHolder.getInstance().getUrl());
        Logger.logDebug("CustomRootWebView#onResume : "+ tmpHtml);
        if(webViewGroup == null && WebViewHolder.getInstance().getUrl() != null && !WebViewHolder.getInstance().getUrl().equals("")){
            Logger.debug("CustomRootWebView", "createWebView_xwalk");
            // Saved because createWebView overwrites tmpHtml with an empty string.
            String html = tmpHtml;
            {
                String baseUrl = WebViewHolder.getInstance().getUrl();
                if (WebViewHolder.getInstance().getRetryUrl() != null) {
                    if (WebViewHolder.getInstance().getRetryUrl().length() != 0) {
                        baseUrl = WebViewHolder.getInstance().getRetryUrl();
                    }
                }
                if (resumedUrl != null && resumedUrl.length() != 0) {
                    baseUrl = resumedUrl;
                }

                resumedUrl = null;
                // Rebuilt as a URL view with the stored type and anime type; applyWebViewLayout
                // then sizes it and starts the opening animation.
                createWebView(WebViewHolder.getInstance().getWebType().ordinal(), WebViewHolder.getInstance().getAnimeType().ordinal(), false, "", baseUrl, false);
                applyWebViewLayout();
            }
            {
                tmpHtml = html;
                if (tmpHtml != null && !tmpHtml.equals("")) {
                    setHtmlDialogView(tmpHtml, 0);
                }
            }
        }else if(webViewGroup == null && tmpHtml != null && !tmpHtml.equals("")){
            Logger.debug("CustomRootWebView", "createWebView_native");
            // HTML-only rebuild: the stored HTML is passed in and the URL left empty, so
            // HtmlWebViewClient is installed.
            createWebView(WebViewHolder.getInstance().getWebType().ordinal(), WebViewHolder.getInstance().getAnimeType().ordinal(), false, tmpHtml, "", false);
            applyWebViewLayout();
        }else if(SevenApplication.ready && webViewGroup != null){
            String baseUrl = WebViewHolder.getInstance().getUrl();
            if(resumedUrl != null && resumedUrl.length() != 0) {
                baseUrl = resumedUrl;
            }
            createWebView(WebViewHolder.getInstance().getWebType().ordinal(), WebViewHolder.getInstance().getAnimeType().ordinal(), false, "", baseUrl, false);
            applyWebViewLayout();
        }
        Logger.logDebug("CustomRootWebView#onResume_");
    }

    /**
     * Prefers launching the current URL, which runs the rewriting again, over a plain reload; the
     * retry URL is only logged. reloadPending makes the next page finish hide the wait dialog.
     */
    public void reloadWebView()
    {
        if(WebViewHolder.getInstance().getRetryUrl() != null && !WebViewHolder.getInstance().getRetryUrl().isEmpty()){
            Logger.logDebug("reloadWebView : "+ WebViewHolder.getInstance().getRetryUrl());
        }else{
            Logger.logDebug("reloadWebView : "+ WebViewHolder.getInstance().getUrl());
        }
        if(webViewGroup != null) {
            final WebView wv = (WebView)webViewGroup;
            Logger.logDebug("reloadWebView#2");
            if (wv != null) {
                if(WebViewHolder.getInstance().getUrl() != null && !WebViewHolder.getInstance().getUrl().isEmpty()){
                    launchUrl(WebViewHolder.getInstance().getUrl());
                }else {
                    wv.reload();
                }
                reloadPending = true;
            }
        }
    }

    /**
     * Runs once per createWebView; later calls do nothing until createWebView or onDestroyView
     * clears layoutDone.
     */
    public void applyWebViewLayout(){
        if(!layoutDone) {
            initWebViewFrame(viewType);
            setAnimationWebView(animeType);
            layoutDone = true;
        }
    }

    /**
     * Like onResume but relaunches only the current URL and rebuilds only when
     * SevenApplication.ready and a main view exists.
     */
    public void onResumeWebView()
    {
        Logger.logDebug("CustomRootWebView#onResume");
        if(webViewGroup != null) {
            WebView wv = (WebView)webViewGroup;
            wv.resumeTimers();
            if(WebViewHolder.getInstance().getUrl() != null && WebViewHolder.getInstance().getUrl() != "") {
                launchUrl(WebViewHolder.getInstance().getUrl());
            } else if(tmpHtml == null || tmpHtml.equals("")){
                wv.reload();
            }
        }
        if (htmlDialogGroup != null) {
            WebView wv = (WebView)htmlDialogGroup;
            wv.resumeTimers();
        }
        if(SevenApplication.ready && webViewGroup != null){
            String baseUrl = WebViewHolder.getInstance().getUrl();
            if(resumedUrl != null && resumedUrl.length() != 0) {
                baseUrl = resumedUrl;
            }
            createWebView(WebViewHolder.getInstance().getWebType().ordinal(), WebViewHolder.getInstance().getAnimeType().ordinal(), false, "", baseUrl, false);
            applyWebViewLayout();
        }
    }

    /**
     * Implemented in native code; the returned strings are spliced into URLs, for model_res_type
     * and as the last part of portal_app_ver.
     */
    public static native String nativeModelResTypeParam();
    public static native String nativeSnwSdkVersion();

    /**
     * Sizes and places webViewGroup for the given type from displayWidth and displayHeight; the
     * figures below assume a 1080 by 1920 display.
     */
    public void initWebViewFrame(int type)
    {
        Logger.debug("CustomRootWebView", "initWebViewFrame:" + type);
        final WebType webType = WebType.fromIndex(type);
        if(rootView != null) {
            // Before the first layout both sizes are 0, so on the first call the root is always
            // set to match its parent with a black background.
            if(rootView.getHeight() <= getDisplayHeight() ||
                    rootView.getWidth() <= getDisplayWidth()){
                ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                rootView.setBackgroundColor(Color.BLACK);
                rootView.setLayoutParams(layoutParams);
            }

            // Any earlier move of rootView away from the origin is undone.
            if(rootView.getX() != 0.0f || rootView.getY() != 0.0f) {
                rootView.setX(0.0f);
                rootView.setY(0.0f);
            }
        }
        // Resets any banner offset; only the banner case shifts this layout again.
        setX(0);
        if (webViewGroup == null) return;

        switch (webType) {
            // Full display size at the origin, for every type without a case, such as
            // WEB_TYPE_FULL and WEB_TYPE_NONE. Its place first in the switch does not matter,
            // since default is taken only when no case matches.
            default: {
                float wx = 1;
                float wy = 1;
                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy);

                Logger.info("snwWebView","wv.getWidth():"+getDisplayWidth());
                Logger.info("snwWebView","wv.getHeight():"+getDisplayHeight());
                Logger.info("snwWebView","wv.getWidth()*0.5f:"+wi);
                Logger.info("snwWebView","wv.getHeight()*0.5f:"+he);

                webViewGroup.setX(0);
                webViewGroup.setY(0);
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);

                webViewGroup.setLayoutParams(p);
                return;
            }
            // Right half: width 540 at x 540, full height.
            case WEB_TYPE_ALIGN_RIGHT_HALF: {
                int wi = getDisplayWidth() / 2;

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, RelativeLayout.LayoutParams.MATCH_PARENT);
                webViewGroup.setLayoutParams(p);
                int x = (int)((float)getDisplayWidth()  - wi); // X軸、左 右 半分

                webViewGroup.setX(x);
                webViewGroup.setY(0);
                break;
            }
            // Bottom-anchored and full width: 1920 × 0.55 + 0.5 = 1056.5 gives height 1056 at y
            // 864; x stays 0 since the width is the whole display.
            case WEB_TYPE_ALIGN_UNDER: {
                float wx = 1;
                float wy = 0.55f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy + 0.5f);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                int x = (int)((float)(getDisplayWidth() - wi) / 2.0f); // X軸、左 右 ずれをなくす
                int y = (int)((float)getDisplayHeight() - he); // Y 底辺ぴったり
                webViewGroup.setX(x);
                webViewGroup.setY(y);
                break;
            }
            // Same bottom anchoring: 1920 × 0.6302817 + 0.5 ≈ 1210.64 gives height 1210 at y 710.
            case WEB_TYPE_ALIGN_UNDER_SMALL: {
                float wx = 1;
                float wy = 0.6302817f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy + 0.5f);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                int x = (int)((float)(getDisplayWidth() - wi) / 2.0f); // X軸、左 右 ずれをなくす
                int y = (int)((float)getDisplayHeight() - he); // Y 底辺ぴったり
                webViewGroup.setX(x);
                webViewGroup.setY(y);
                break;
            }
            // 1920 × 0.4273648 + 0.5 ≈ 821.04 gives height 821 at y 1099.
            case WEB_TYPE_ALIGN_EXCHANGE: {
                float wx = 1;
                float wy = 0.4273648f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy + 0.5f);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                int x = (int)((float)(getDisplayWidth() - wi) / 2.0f); // X軸、左 右 ずれをなくす
                int y = (int)((float)getDisplayHeight() - he); // Y 底辺ぴったり
                webViewGroup.setX(x);
                webViewGroup.setY(y);
                break;
            }
            // Height 960 at y 960, the lower half of the display.
            case WEB_TYPE_ALIGN_HALF_HEIGHT: {
                float wx = 1;
                float wy = 0.5f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy + 0.5f);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                int x = (int)((float)(getDisplayWidth() - wi) / 2.0f); // X軸、左 右 ずれをなくす
                int y = (int)((float)getDisplayHeight() - he); // Y 底辺ぴったり
                webViewGroup.setX(x);
                webViewGroup.setY(y);
                break;
            }
            // Full width and height 1536, centred by the layout rule rather than by setX or setY.
            case WEB_TYPE_POPUP: {
                // 単純な真ん中0.8だけのwebview
                float wy = 0.8f;

                int he =  (int)((float)getDisplayHeight() * wy + 0.5f);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, he);
                p.addRule(RelativeLayout.CENTER_IN_PARENT);

                webViewGroup.setLayoutParams(p);
                return;
            }
            // 1080 × 0.94 gives width 1015 and 1920 × 0.63 gives height 1209, placed at x 32 and y
            // 355 (1920 × 0.185, computed in double); the root turns transparent so what lies
            // behind shows around it.
            case WEB_TYPE_POPUP_SKILL: {
                float wx = 0.94f;
                float wy = 0.63f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy);

                Logger.info("snwWebView",":wi:"+wi);
                Logger.info("snwWebView",":he:"+he);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);

                float wx2 = 0.03f;
                double wy2 = 0.185;

                int x = (int)((float)getDisplayWidth() * wx2);
                int y =  (int)((float)getDisplayHeight() * wy2);

                webViewGroup.setX(x);
                webViewGroup.setY(y);

                rootView.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
            // Height 1152; setY then moves it to y 768, display height minus its own height.
            case WEB_TYPE_POPUP_SMALL: {
                float wy = 0.6f;

                int he =  (int)((float)getDisplayHeight() * wy + 0.5f);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, he);
                p.addRule(RelativeLayout.CENTER_IN_PARENT);
                webViewGroup.setLayoutParams(p);

                int y =  (int)((float)getDisplayHeight() - he);
                webViewGroup.setY(y);
                return;
            }
            // Centred box: width 950, height 422, at x 65 and y 749.
            case WEB_TYPE_FRONT_SMALL: {
                float wx = 0.88f;
                float wy = 0.22f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy);

                Logger.info("snwWebView",":wi:"+wi);
                Logger.info("snwWebView",":he:"+he);
                Logger.info("snwWebView",":(getDisplayWidth() - wi) / 2:"+((getDisplayWidth() - wi) / 2));

                int x = (getDisplayWidth() - wi) / 2;
                int y = (int)((float)(getDisplayHeight() - he) / 2.0f);

                webViewGroup.setX(x);
                webViewGroup.setY(y);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                return;
            }
            // Centred box: width 972, height 864, at x 54 and y 528.
            case WEB_TYPE_FRONT_MODEL: {
                float wx = 0.9f;
                float wy = 0.45f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy);

                Logger.info("snwWebView",":wi:"+wi);
                Logger.info("snwWebView",":he:"+he);
                Logger.info("snwWebView",":(getDisplayWidth() - wi) / 2:"+((getDisplayWidth() - wi) / 2));

                int x = (getDisplayWidth() - wi) / 2;
                int y = (int)((float)(getDisplayHeight() - he) / 2.0f);

                webViewGroup.setX(x);
                webViewGroup.setY(y);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                return;
            }
            // Centred box: width 864, height 1440, at x 108 and y 240.
            case WEB_TYPE_FRONT_LARGE: {
                float wx = 0.8f;
                float wy = 0.75f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)((float)getDisplayHeight() * wy);

                Logger.info("snwWebView",":wi:"+wi);
                Logger.info("snwWebView",":he:"+he);
                Logger.info("snwWebView",":(getDisplayWidth() - wi) / 2:"+((getDisplayWidth() - wi) / 2));

                int x = (getDisplayWidth() - wi) / 2;
                int y = (int)((float)(getDisplayHeight() - he) / 2.0f);

                webViewGroup.setX(x);
                webViewGroup.setY(y);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);
                webViewGroup.setLayoutParams(p);
                return;
            }
            // A 320:50 strip as wide as the display: width 1080 gives 168.75, truncated to height
            // 168. The root takes the same size and the whole layout shifts by bannerOffsetX.
            case WEB_TYPE_PACHI_GAB_BANNER: {
                Logger.info("CustomRootWebView", "WEB_TYPE_PACHI_GAB_BANNER");

                float wx = 1.0f;

                int wi = (int)((float)getDisplayWidth() * wx);
                int he = (int)(((float)wi / 320.0f) * 50.0f);

                Logger.info("CustomRootWebView", ":wi:"+wi);
                Logger.info("CustomRootWebView", ":he:"+he);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);

                webViewGroup.setLayoutParams(p);

                webViewGroup.setX(0);
                webViewGroup.setY(0);

                rootView.setBackgroundColor(Color.TRANSPARENT);
                rootView.setLayoutParams(p);
                rootView.setY(0);

                setX(bannerOffsetX);

                return;
            }
            // The WebView and the root both become zero-sized, so the page loads without taking
            // any space.
            case WEB_TYPE_HIDDEN_VIEW: {
                int wi = 0;
                int he = 0;

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);

                webViewGroup.setLayoutParams(p);
                webViewGroup.setX(0);
                webViewGroup.setY(0);

                rootView.setLayoutParams(p);
                rootView.setY(0);
                return;
            }
            // Adding 0.9 before truncation rounds any fraction of 0.1 or more up: 777.6 becomes
            // 778 and 998.4 becomes 999, centred at x 151 and y 460 over a half-transparent black
            // root.
            case WEB_TYPE_HOME_FROM_DAKYU:{
                float wx = 0.72f;
                float wy = 0.52f;

                int wi = (int) ((float) getDisplayWidth() * wx + 0.9f);
                int he = (int) ((float) getDisplayHeight() * wy + 0.9f);

                Logger.info("snwWebView", ":wi:" + wi);
                Logger.info("snwWebView", ":he:" + he);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wi, he);

                webViewGroup.setLayoutParams(p);

                webViewGroup.setX((getDisplayWidth() - wi) / 2);
                webViewGroup.setY((getDisplayHeight() - he) / 2);

                rootView.setBackgroundColor(Color.parseColor("#80000000"));
                break;
            }
        }
        // Reached only by cases that end with break; the others return first and leave visibleFlag
        // as it was.
        visibleFlag = true;
    }
}

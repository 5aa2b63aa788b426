/*
 * Extends the AbstractAQuery fluent view helper with extra chained operations on the current view.
 * An activity or fragment result can be sent to a method by name: startActivityForResult saves the
 * intent's String extras and the method name as JSON in preferences, and onActivityResult reads
 * that entry back and calls the method by reflection. The class also loads images at a fixed
 * ratio, shows OK/Cancel, text and list dialogs, runs a method in the background, wraps ajax
 * calls, and sets up swipe-to-refresh and TextView details. Dialogs, refresh and background work
 * all call back into a handler object by method name through AQUtility.invokeHandler.
 */
package com.elvovia.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvovia.base.callback.ActivityCallback;
import com.elvovia.util.FontUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Common;
import com.androidquery.util.RatioDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The recursive bound lets each subclass name itself as T, so every chained call returns the
 * subclass type instead of the base type.
 */
public abstract class AGQuery8<T extends AGQuery8<T>> extends AbstractAQuery<T> {
    /**
     * Intent extra key: its String value is saved as "aq.type" and later loaded as the class name
     * of an ActivityCallback.
     */
    public static final String REQ_ACT_CALLBACK = "aq.acb";
    /**
     * Static counter behind makeRequestCode, shared by every subclass and instance.
     */
    public static int REQUEST_CODE = 0xEEE5;
    /**
     * Static fields start in text order, so REQUEST_CODE is set first; this call then returns
     * 0xEEE5 and leaves the counter at 0xEEE6, and later makeRequestCode calls hand out values
     * that differ from it.
     */
    public static final int REQ_ACT_CB = makeRequestCode();

    public AGQuery8(Activity act) {
        super(act);
    }

    public AGQuery8(View root) {
        super(root);
    }

    public AGQuery8(Context context) {
        super(context);
    }

    public AGQuery8(Activity act, View root) {
        super(act, root);
    }

    /**
     * AbstractAQuery keeps its own self() private.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        // The unchecked cast holds as long as each subclass passes itself as T.
        return (T) this;
    }

    /**
     * Only false has an effect, switching the view to a software layer; true leaves the layer type
     * as it is and does not bring back hardware acceleration.
     */
    public T accelerated(boolean acc) {
        if (!acc) {
            setLayerType11(View.LAYER_TYPE_SOFTWARE, null);
        }

        return self();
    }

    /**
     * Post-increment: returns the current counter value and then moves it on by one.
     */
    public static int makeRequestCode() {
        return REQUEST_CODE++;
    }

    /**
     * Start an activity and remember the name of the method to be invoked
     * on the activity when the result arrives.
     *
     * @param act    The activity that has a method callback.
     * @param intent the general purpose intent.
     * @param method the name of the method in the activity to be called.
     * @see #onActivityResult
     */
    public void startActivityForResult(Activity act, Intent intent, String method) {
        // The key is a fixed prefix plus the fully qualified class name, so each activity class
        // has only one pending entry, and a second call before the result arrives overwrites the
        // first.
        String cb = "aq.activity.callback" + act.getClass().getName();
        // Saved before the launch so the entry already exists when onActivityResult reads it back.
        storeInput(intent, method, cb);
        // Always uses REQ_ACT_CB, the only code onActivityResult reacts to.
        act.startActivityForResult(intent, REQ_ACT_CB);
    }

    /**
     * Builds a JSON object from the intent's String extras plus the method name and stores its
     * text in preferences under cb; readInputInvoke reverses this.
     */
    private void storeInput(Intent intent, String method, String cb) {
        JSONObject jo = new JSONObject();

        try {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // A custom callback class name is saved under "aq.type"; since it is a String it
                // is also copied again by the loop below under its own key.
                String type = bundle.getString(REQ_ACT_CALLBACK);
                if (type != null) {
                    jo.put("aq.type", type);
                }
                for (String key : bundle.keySet()) {
                    Object o = bundle.get(key);
                    // Only String values survive; an int or Parcelable extra, for example, is
                    // dropped and will be missing from the input intent later.
                    if (o instanceof String) {
                        jo.putOpt(key, o);
                    }
                }
            }
            // Written after the extras, so an extra that is itself named "aq.method" is replaced
            // by the method name.
            jo.put("aq.method", method);
            AQUtility.debug("storeing input jo", jo);
        } catch (Exception e) {
            // A failure is reported but not rethrown, so the object built so far is still stored
            // below.
            AQUtility.report(e);
        }

        // Outside the try, so something is written under cb even when building the JSON failed
        // partway.
        PrefUtility.put(cb, jo.toString());

    }


    /**
     * Process the onActivityResult event.
     *
     * @param act         the activity
     * @param requestCode the request code as is
     * @param resultCode  the result code as is
     * @param intent      the intent of the result
     */
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent intent) {

        // Other request codes are ignored, so a caller can forward every result here.
        if (requestCode == REQ_ACT_CB) {
            // Must be built exactly as in startActivityForResult, or the stored entry is not
            // found.
            String cb = "aq.activity.callback"
                    + act.getClass().getName();
            readInputInvoke(cb, act, resultCode, intent);

        }
    }

    /**
     * Rebuilds an Intent from every stored key, including "aq.method" and "aq.type", and sends it
     * with the result code and the result intent either to the named method on handler or to a new
     * ActivityCallback instance.
     */
    private void readInputInvoke(String cb, Object handler,
                                 int resultCode, Intent intent) {
        // With no stored entry nothing is called.
        String json = PrefUtility.get(cb, null);

        if (json != null) {
            try {
                // The cast throws if the stored text is not a JSON object; the catch below reports
                // it.
                JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
                AQUtility.debug("getting input jo", jo);
                String method = jo.optString("aq.method", null);
                String type = jo.optString("aq.type", null);

                Intent input = new Intent();
                Iterator<String> iter = jo.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // optString turns each stored value into a String, so all extras come back as
                    // Strings.
                    input.putExtra(key, jo.optString(key, null));
                }
                // No "aq.type" means the handler's own method is called directly.
                if (type == null) {

                    AQUtility.debug("invoke on result callback", handler);
                    // The handler method must take (Intent input, int resultCode, Intent data) in
                    // that order.
                    Class[] params = new Class[]{Intent.class, int.class,
                            Intent.class};
                    AQUtility.invokeHandler(handler, method, false, true, params,
                            input, resultCode, intent);
                } else {
                    // custom callback type
                    Class<?> c = Class.forName(type);
                    // The named class needs a public no-argument constructor and must implement
                    // ActivityCallback; a missing class, failed construction or wrong type ends in
                    // the catch below.
                    ActivityCallback cb2 = (ActivityCallback) c.newInstance();
                    cb2.onActivityResult(input, resultCode, handler, method,
                            intent);
                }

            } catch (Exception e) {
                AQUtility.report(e);
            }
        }
    }

    /**
     * Start an activity and remember the name of the method to be invoked
     * on the fragment when the result arrives.
     *
     * @param fragment the fragment that has a method callback.
     * @param intent   the general purpose intent.
     * @param method   the name of the method in the fragment to be called.
     * @see #onActivityResult
     */
    public void startActivityForResult(Fragment fragment, Intent intent, String method) {
        // Same as the activity version, but the key uses the fragment's class name and the
        // fragment starts the activity.
        String cb = "aq.activity.callback" + fragment.getClass().getName();
        storeInput(intent, method, cb);
        fragment.startActivityForResult(intent, REQ_ACT_CB);
    }

    /**
     * Process the onActivityResult event.
     *
     * @param fragment    the fragment
     * @param requestCode the request code as is
     * @param resultCode  the result code as is
     * @param intent      the intent of the result
     */
    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQ_ACT_CB) {
            String cb = "aq.activity.callback"
                    + fragment.getClass().getName();
            // The fragment becomes the object whose method is invoked.
            readInputInvoke(cb, fragment, resultCode, intent);
        }
    }

    /**
     * Do this when the related activity is being destroyed.
     *
     * @param act the activity
     */
    public void onDestroy(Activity act) {
        // Cache cleanup runs only when this activity is the root of its task, with the two fixed
        // size arguments passed as given.
        if (act.isTaskRoot()) {
            AQUtility.cleanCacheAsync(act,
                    30000000L,
                    10000000L);
        }

        // Runs whether or not the activity is the task root.
        dismiss();
    }

    /**
     * Fill the view horizontally with the width of the screen and the
     * height proportional to width.
     *
     * @param act   the activity.
     * @param ratio height/width ratio.
     * @return self.
     */

    public T screenRatio(Activity act, float ratio) {
        // The height comes from the screen width: for a width of 1080 px and a ratio of 0.5625,
        // 1080 × 0.5625 = 607.5, truncated by the int cast to 607.
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = (int) (width * ratio);
        return height(height, false);
    }

    /**
     * Puts a RatioDrawable over the empty bitmap with the given ratio and anchor 0f into an
     * ImageView; any other view is left as it is.
     */
    public T image(float ratio) {
        if (this.view instanceof ImageView) {
            ImageView iv = (ImageView) this.view;
            RatioDrawable r = new RatioDrawable(
                    getContext().getResources(),
                    BitmapAjaxCallback.getEmptyBitmap(), iv, ratio, 0f);
            iv.setImageDrawable(r);
        }
        return self();
    }

    public T image(String url, float ratio) {
        // Memory and file cache on, no target width or fallback, no preset, network fade-in; goes
        // through the overridden eight-argument image below.
        return image(url, true, true, 0, 0, null, FADE_IN_NETWORK, ratio);
    }

    public T image(String url, int targetWidth, float ratio) {
        return image(url, true, true, targetWidth, 0, null, FADE_IN_NETWORK, ratio);
    }

    /**
     * Set a fillview based image given an image url.
     *
     * @param url   url the url of image, can be local file name.
     * @param ratio the effective width/height ratio to crop from the original.
     * @return self
     */
    public T image(final String url, final float ratio, float anchor) {

        // Calls BitmapAjaxCallback.async directly instead of going through invoke, so the network
        // URL is not set here; getContext() must be an Activity or the cast throws.
        if (this.view instanceof ImageView) {

            Bitmap preset = BitmapAjaxCallback.getEmptyBitmap();

            BitmapAjaxCallback.async((Activity) getContext(), getContext(), (ImageView) this.view, url, true, true, 0, 0, preset, FADE_IN_FILE, ratio, anchor, progress, ah, 0, 0, null, null);

            reset();


        }

        return self();
    }


    /**
     * Builds a callback with url, preset, ratio and anchor, falls back to PRESET, and hands it to
     * image(cb); views that are not ImageViews are skipped.
     */
    public T hero(String url, Bitmap preset, float ratio, float anchor, String tag, int fade) {


        if (this.view instanceof ImageView) {

            BitmapAjaxCallback cb = new BitmapAjaxCallback();
            cb.url(url).preset(preset).ratio(ratio).anchor(anchor).fallback(PRESET);


            image(cb);
            // Clears progress so the next chained request does not reuse the same progress
            // indicator.
            progress = null;


        }
        return self();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <K> T invoke(AbstractAjaxCallback<?, K> cb) {

        // Every request that passes through invoke gets its network URL from getNetworkUrl, the
        // single point where the fetch address may be made to differ from the request URL.
        cb.networkUrl(getNetworkUrl(cb.getUrl()));
        return (T) super.invoke(cb);
    }

    /**
     * Returns the URL unchanged, so at present the network URL always equals the request URL.
     */
    private String getNetworkUrl(String url) {

        return url;
    }

    @Override
    public T image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId, Bitmap preset, int animId, float ratio) {

        String networkUrl = getNetworkUrl(url);

        // Passes the original url and the network URL separately to the superclass.
        return super.image(url, memCache, fileCache, targetWidth, fallbackId, preset, animId, ratio, 0, networkUrl);
    }

    @Override
    public T image(String url, ImageOptions options) {

        String networkUrl = getNetworkUrl(url);

        return image(url, options, networkUrl);
    }


    /**
     * Decodes the resource on the calling thread and shows it through a RatioDrawable with the
     * given ratio and anchor; for a view that is not an ImageView it returns self untouched.
     */
    public T image(int resid, float ratio, float anchor) {

        View view = getView();

        T query = self();

        if (view instanceof ImageView) {


            Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), resid);
            RatioDrawable rd = new RatioDrawable(getContext().getResources(), bm, (ImageView) view, ratio, anchor);
            query = image(rd);
        }

        return query;
    }


    /**
     * Both buttons share one listener, which calls handler.method(DialogInterface, int) with the
     * button value, so the method tells OK from Cancel by that int.
     */
    public T dialogOkCancel(String title, String message, final Object handler, final String method) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Class[] sig = new Class[]{DialogInterface.class, int.class};
                AQUtility.invokeHandler(handler, method, false, false, sig, dialog, which);

            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Null or empty titles are skipped, giving a dialog without a title bar text.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);

        Dialog dialog = builder.create();
        return show(dialog);
    }

    public T dialogOkCancel(String message, final Object handler, final String method) {
        return dialogOkCancel(null, message, handler, method);
    }


    /**
     * Single OK button; the handler gets the same (DialogInterface, int) call as in
     * dialogOkCancel.
     */
    public T dialogOk(String message, final Object handler, final String method) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Class[] sig = new Class[]{DialogInterface.class, int.class};
                AQUtility.invokeHandler(handler, method, false, false, sig, dialog, which);

            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener);

        Dialog dialog = builder.create();
        return show(dialog);
    }

    /**
     * Runs handler.method() with no arguments on an AsyncTask worker thread, showing progress
     * before and hiding it after.
     */
    public T async(final Object handler, final String method) {

        // Captures progress now so a later change to the field does not affect this task's show
        // and hide calls.
        final Object p = progress;

        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                Common.showProgress(p, "", true);
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread, so the invoked method must not touch views directly.
                AQUtility.invokeHandler(handler, method, false, true, new Class[]{});
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                Common.showProgress(p, "", false);
            }


        };

        task.execute();
        return self();
    }

    /**
     * Sets the typeface loaded by FontUtility for the current view.
     */
    public T roboto() {
        return typeface(FontUtility.getRobotoFont(getContext()));
    }

    public T impact() {
        return typeface(FontUtility.getImpactFont(getContext()));
    }

    /**
     * Invoke an ajax call with the developer built cb param.
     *
     * @param url    the url
     * @param params the post params or url query params
     * @param type   the result type (String, JSONObject, byte[], Bitmap, XmlDom, etc.)
     * @param method 1 for POST, 0 for GET; other values leave the callback unchanged.
     * @param cb     the developer built ajax callback
     * @return self
     */
    @SuppressWarnings("unchecked")
    public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, AjaxCallback<K> cb) {

        // Only METHOD_POST and METHOD_GET configure the callback; any other value passes cb on to
        // ajax as it was given.
        if (method == METHOD_POST) {
            // POST keeps params separate so they go in the request body.
            cb.type(type).url(url).params(params).method(method);
        } else if (method == METHOD_GET) {
            // GET moves params into the URL: url "/list?page=2" with {q: "a b"} becomes
            // "/list?page=2&q=a+b".
            String targetUrl = url + collapseParams(url, params);
            cb.type(type).url(targetUrl).method(method);
        }

        return ajax(cb);
    }

    @SuppressWarnings("unchecked")
    public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, long expire, AjaxCallback<K> cb) {

        if (method == METHOD_POST) {
            // Like the first ajax overload, but also turns on the file cache with the given expire
            // time.
            cb.type(type).url(url).params(params).method(method).fileCache(true).expire(expire);
        } else if (method == METHOD_GET) {
            String targetUrl = url + collapseParams(url, params);
            cb.type(type).url(targetUrl).method(method).fileCache(true).expire(expire);
        }

        return ajax(cb);
    }

    @SuppressWarnings("unchecked")
    public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, Object callbackObj, String callbackMethod) {
        // Builds a fresh callback that calls callbackObj.callbackMethod and delegates to the
        // overload that takes a callback.
        AjaxCallback<K> cb = new AjaxCallback<K>();
        cb.type(type).weakHandler(callbackObj, callbackMethod);
        return ajax(url, params, type, method, cb);
    }

    @SuppressWarnings("unchecked")
    public <K> T ajaxGet(String url, Map<String, ?> params, Class<K> type, Object callbackObj, String callbackMethod) {
        AjaxCallback<K> cb = new AjaxCallback<K>();
        cb.type(type).weakHandler(callbackObj, callbackMethod);
        return ajax(url, params, type, METHOD_GET, cb);
    }

    @SuppressWarnings("unchecked")
    public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, long expire, Object callbackObj, String callbackMethod) {
        AjaxCallback<K> cb = new AjaxCallback<K>();
        cb.type(type).weakHandler(callbackObj, callbackMethod);
        return ajax(url, params, type, method, expire, cb);
    }

    @SuppressWarnings("unchecked")
    public <K> T ajaxGet(String url, Map<String, ?> params, Class<K> type, long expire, Object callbackObj, String callbackMethod) {
        AjaxCallback<K> cb = new AjaxCallback<K>();
        cb.type(type).weakHandler(callbackObj, callbackMethod);
        return ajax(url, params, type, METHOD_GET, expire, cb);
    }

    public <K> T ajaxGet(String url, Map<String, ?> params, Class<K> type, long expire, AjaxCallback<K> cb) {
        return ajax(url, params, type, METHOD_GET, expire, cb);
    }

    /**
     * Returns only the query suffix to append; with null params it returns an empty string.
     */
    private String collapseParams(String url, Map<String, ?> params) {
        String targetUrl = "";

        if (params != null) {
            Iterator<String> iter = params.keySet().iterator();

            boolean isfirst = true;
            // If the URL already has a query, the first pair starts with '&' instead of '?'.
            if (url.contains("?"))
                isfirst = false;

            while (iter.hasNext()) {
                String key = iter.next();
                // Values are encoded with URLEncoder and keys are appended as they are; a null
                // value throws in toString. Pair order follows the map's key iteration.
                Object val = params.get(key);

                if (isfirst) {
                    isfirst = false;
                    try {
                        targetUrl += "?" + key + "=" + URLEncoder.encode(val.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        targetUrl += "&" + key + "=" + URLEncoder.encode(val.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return targetUrl;
    }

    /**
     * Opens the text input dialog empty, with plain text input.
     */
    public T dialogText(String title, final Object handler, final String method) {
        return dialogInputText(title, "", InputType.TYPE_CLASS_TEXT, handler, method);
    }

    public T dialogText(String title, String text, final Object handler, final String method) {
        return dialogInputText(title, text, InputType.TYPE_CLASS_TEXT, handler, method);
    }

    /**
     * Plain text with password variation, so typed characters are masked.
     */
    public T dialogPassword(String title, final Object handler, final String method) {
        return dialogInputText(title, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, handler, method);
    }

    /**
     * Shows an AlertDialog holding an EditText of the given input type and starting text; OK calls
     * handler.method(DialogInterface, String) with the typed text, and Cancel only cancels the
     * dialog without calling the handler.
     */
    private T dialogInputText(String title, String text, int inputtype, final Object handler, final String method) {

        final Context context = getContext();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);

        // Set an EditText view to get user input
        final EditText input = new EditText(context);

        input.setInputType(inputtype);

        input.setText(text);

        alert.setView(input);

        alert.setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                Class[] sig = new Class[]{DialogInterface.class, String.class};
                AQUtility.invokeHandler(handler, method, false, true, sig, dialog, value);

            }
        });

        alert.setNegativeButton(context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // Shown directly with alert.show() rather than through show(dialog).
        alert.show();

        return self();

    }

    /**
     * The list dialog is shown only when the context is a BaseActivity, whose support fragment
     * manager hosts it; for any other context nothing happens and self is returned.
     */
    public T dialog(String title, int itemsArray, final Object handler, final String method) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) context;
            PopupSelectDialogFragment dialog = new PopupSelectDialogFragment(title, itemsArray, handler, method);
            // The tag is the fragment's class name.
            dialog.show(act.getSupportFragmentManager(), dialog.getClass().getName());
        }
        return self();
    }

    /**
     * Items come from string resource ids; the handler receives the chosen id, not its position.
     */
    public T dialog(String title, int[] stringIds, final Object handler, final String method) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) context;
            PopupSelectDialogFragment dialog = new PopupSelectDialogFragment(context.getResources(), title, stringIds, handler, method);
            dialog.show(act.getSupportFragmentManager(), dialog.getClass().getName());
        }
        return self();
    }

    /**
     * Same as the string-id form, plus one icon drawn left of each item; iconIds needs at least as
     * many entries as stringIds.
     */
    public T dialog(String title, int[] stringIds, int[] iconIds, final Object handler, final String method) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) context;
            PopupSelectDialogFragment dialog = new PopupSelectDialogFragment(context.getResources(), title, stringIds, iconIds, handler, method);
            dialog.show(act.getSupportFragmentManager(), dialog.getClass().getName());
        }
        return self();
    }


    /**
     * Items are the given strings; the handler receives the chosen position.
     */
    public T dialogSelect(String title, String[] optionsStrs, final Object handler, final String method) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) context;
            PopupSelectDialogFragment dialog = new PopupSelectDialogFragment(context.getResources(), title, optionsStrs, handler, method);
            dialog.show(act.getSupportFragmentManager(), dialog.getClass().getName());
        }
        return self();
    }


    /**
     * Fetches url as raw bytes with the given expire time and passes them to handler.method.
     */
    public T cache(String url, long expire, Object handler, String method) {
        return ajax(url, byte[].class, expire, handler, method);
    }

    /**
     * Sets four progress colours and a refresh listener that calls handler.method() with no
     * arguments; views that are not a SwipeRefreshLayout are skipped.
     */
    public T pulled(final Object handler, final String method) {
        View view = getView();

        if (view instanceof SwipeRefreshLayout) {

            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view;

            swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    AQUtility.invokeHandler(handler, method, false, false, new Class[]{});
                }
            });
        }

        return self();
    }

    /**
     * The spinner keeps running until this is called with false, typically once the handler's
     * reload is done.
     */
    public T refreshing(boolean refreshing) {
        View view = getView();

        if (view instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view;
            swipeLayout.setRefreshing(refreshing);
        }

        return self();
    }


    /**
     * Replaces all four compound drawables, so any top, right or bottom drawable already set is
     * cleared.
     */
    public T drawableLeft(int resId) {
        View view = getView();

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
        return self();
    }

    /**
     * Clears the left, top and bottom drawables while setting the right one.
     */
    public T drawableRight(int resId) {
        View view = getView();

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        }
        return self();

    }

    public T textColorStateList(int resId) {
        View view = getView();

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Throws if resId does not name a colour state list.
            tv.setTextColor(getContext().getResources().getColorStateList(resId));
        }

        return self();
    }

    /**
     * Set the error of a Edittext
     * @param resId string resource of the error message
     * @return self
     */
    public T error(int resId) {
        // With no context nothing is set and self is returned.
        Context context = getContext();
        T query = self();

        if (context != null) {
            String errorMessage = context.getString(resId);
            query = error(errorMessage);
        }
        return query;
    }

    /**
     * Set the error of a Edittext
     * @param errorMessage the error message
     * @return self
     */
    public T error(String errorMessage) {
        View view = getView();

        // Views that are not EditTexts are skipped; passing null clears an error shown earlier.
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setError(errorMessage);
        }
        return self();
    }

    /**
     * Shows a list dialog in one of several forms: resource array, string ids with or without
     * icons, or plain strings. A click calls handler.method(DialogInterface, int).
     */
    public static class PopupSelectDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        /**
         * Labels for setItems when built from strings or string ids.
         */
        private CharSequence[] items;
        private String title;
        /**
         * Non-null only for the string-id constructors; it switches onClick to reporting ids
         * instead of positions.
         */
        private int[] stringIds;
        /**
         * Labels for the icon adapter, filled only by the string-id constructor.
         */
        private String[] itemStrs;
        /**
         * Boxed so the adapter can wrap them with Arrays.asList.
         */
        private Integer[] iconIds;
        private String method;
        private Object handler;
        /**
         * Array resource id; 0 means no array resource was given.
         */
        private int itemsArray;

        /**
         * Used when the fragment manager makes the dialog again, as after a rotation.
         */
        public PopupSelectDialogFragment() {
        }

        /**
         * The list items are loaded later from the array resource by the dialog builder.
         */
        public PopupSelectDialogFragment(String title, int itemsArray, Object handler, String method) {
            this.title = title;
            this.itemsArray = itemsArray;
            this.handler = handler;
            this.method = method;
        }

        public PopupSelectDialogFragment(Resources res, String title, String[] itemStrs, Object handler, String method) {
            this.title = title;
            this.handler = handler;
            this.method = method;

            // Copies the strings into items; the itemStrs field is not set by this constructor.
            items = new CharSequence[itemStrs.length];
            for (int i = 0; i < itemStrs.length; i++) {
                items[i] = itemStrs[i];
            }
        }


        public PopupSelectDialogFragment(Resources res, String title, int[] stringIds, Object handler, String method) {
            // Passes null icons, so onCreateDialog uses setItems instead of the icon adapter.
            this(res, title, stringIds, null, handler, method);
        }

        public PopupSelectDialogFragment(Resources res, String title, int[] stringIds, int[] iconIds, Object handler, String method) {
            this.title = title;
            this.stringIds = stringIds;
            this.handler = handler;
            this.method = method;

            items = new CharSequence[stringIds.length];
            itemStrs = new String[stringIds.length];

            int i;

            // Resolves each id through res once, keeping the CharSequence for setItems and its
            // String form for the icon adapter.
            for (i = 0; i < stringIds.length; i++) {
                items[i] = res.getText(stringIds[i]);
                itemStrs[i] = items[i].toString();
            }
            if (iconIds != null) {
                this.iconIds = new Integer[iconIds.length];
                for (i = 0; i < iconIds.length; i++) {
                    this.iconIds[i] = iconIds[i];
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);


            // Chooses the source in order: icons first, then string ids, then a non-zero array
            // resource, then the plain strings.
            if (iconIds != null) {
                ListAdapter adapter = new ArrayAdapterWithIcon(getActivity(), itemStrs, iconIds);
                builder.setAdapter(adapter, this);
            } else {
                if (stringIds != null) {
                    builder.setItems(items, this);
                } else {
                    if (itemsArray != 0) {
                        builder.setItems(itemsArray, this);
                    } else {
                        builder.setItems(items, this);
                    }
                }
            }

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Without string ids the clicked position is passed; with ids {first, second}, tapping
            // the second row passes the second id, not 1.
            int n = which;
            if (stringIds != null) {
                n = stringIds[which];
            }

            AQUtility.invokeHandler(handler, method, false, true, new Class[]{DialogInterface.class, int.class}, dialog, n);
        }

        /**
         * Adapter for the icon list; inner, not static, class of the fragment, using the platform
         * select_dialog_item row layout.
         */
        public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

            private List<Integer> images;

            public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
                super(context, android.R.layout.select_dialog_item, items);
                this.images = images;
            }

            /**
             * Arrays.asList wraps the Integer array, so images.get(position) follows the order of
             * iconIds.
             */
            public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
                super(context, android.R.layout.select_dialog_item, items);
                this.images = Arrays.asList(images);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // select_dialog_item puts its label in android.R.id.text1, so the icon is attached
                // to that TextView.
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                // Indexed by row position, so images must have at least as many entries as there
                // are rows.
                textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
                // 12 dip is converted to pixels with the screen density; at density 2.0 the
                // padding is 24 px.
                textView
                        .setCompoundDrawablePadding((int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 12, getContext()
                                        .getResources().getDisplayMetrics()));

                return view;
            }

        }
    }
}

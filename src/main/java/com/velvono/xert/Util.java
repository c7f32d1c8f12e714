/*
 * Static helpers shared across the app: hex and list formatting of bytes, turning a Drawable into
 * a Bitmap, scaling text to screen size, clock-style time strings, building button dialogs,
 * picking a colour for a power value, a delay queue, a ring buffer, clearing WebView cookies,
 * searching sorted arrays and clamping values. Typefaces, DecimalFormat patterns and colour
 * resources are each cached in a public static map that lives for the whole process and that no
 * code here ever clears. genericDialog hands each GenericButton a reference to the dialog it
 * creates, so a button's dismiss() only works after that call.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.velvono.xert.pro.R;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class Util {
    static public String ROBOTO = "sans-serif-condensed";

    /**
     * Stops at the first entry contained in str and returns false when matches is empty.
     */
    static public boolean containsAny(String str, String[] matches){
        boolean ret = false;
        for (String match : matches) {
            if(str.contains(match)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Indexed by a 4-bit value, so each nibble maps to one uppercase hex digit.
     */
    public static final char[] hex_array = "0123456789ABCDEF".toCharArray();
    static public String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops a negative byte from sign-extending. For example, byte -1
            // becomes v = 255, which gives the digits 'F' and 'F', so the output is always two
            // characters per byte.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hex_array[v >>> 4];
            hexChars[j * 2 + 1] = hex_array[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Unlike toHexString, digits are not zero-padded, so {10, -1} gives "[0xA, 0xFF]". A null
     * array yields the text "null" instead of throwing.
     */
    static public String bytesToNums(byte[] data){
        if(data == null){
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for(int i = 0; i < data.length; ++i) {
            builder.append("0x" + Integer.toHexString(data[i] & 0xFF).toUpperCase());
            if(i != data.length-1) {
                builder.append(", ");
            }
        }
        builder.append(']');
        return builder.toString();
    }

    // Converts a Drawable to Bitmap.
    // A BitmapDrawable returns its own bitmap; anything else is drawn onto a new one.
    static public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        // Drawables with no intrinsic size report a non-positive width or height. Clamping to 1
        // keeps Bitmap.createBitmap from rejecting the size, so such a drawable is rendered into a
        // 1x1 bitmap.
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the caller's drawable bounds to the bitmap size as a side effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Keyed by font family name. Only successful creations are stored, so a failed name is retried
     * on every call.
     */
    static public Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    /**
     * Checks the cache first and otherwise creates the family in NORMAL style. On an exception it
     * returns null, which callers pass straight to setTypeface.
     */
    static public Typeface getTypeface(String name, Context ctx){
        Typeface ret = fontCache.get(name);
        if(ret == null) {
            try {
                ret = Typeface.create(name, Typeface.NORMAL);
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
            fontCache.put(name, ret);
        }
        return ret;
    }

    // Set a specific text view to use roboto
    static public void robotoTypeface(TextView txt){
        txt.setTypeface(getTypeface(ROBOTO, txt.getContext()), Typeface.NORMAL);
    }
    // Set a specific text view to use the default typeface
    static public void defaultTypeface(TextView txt){
        txt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

    // Get the roboto typeface
    static public Typeface robotoTypeface(Context context){
        return getTypeface(ROBOTO, context);
    }
    static public void robotoTypeface(Paint paint, Context ctx){
        Typeface t = getTypeface(ROBOTO, ctx);
        paint.setTypeface(t);
    }

    // Get constant scaling compared to 512x512 screen
    static public float getConstScale(Context context){
        DisplayMetrics dm;
        if(context == null) {
            dm = Resources.getSystem().getDisplayMetrics();
        } else {
            dm = context.getResources().getDisplayMetrics();
        }
        // Uses the longer side so the factor does not change with orientation. For example, a
        // 1080x1920 display gives 1920 / 512 = 3.75.
        return ((float)Math.max(dm.heightPixels, dm.widthPixels))/512.0f;
    }

    // Scale text independent of display characteristics
    static public void constScaleText(TextView txt, float size){
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getConstScale(txt.getContext()) * size);
    }
    // Scale text independent of display characteristics
    static public void constScaleText(TextView txt){
        // Multiplies the view's current pixel size, so each call compounds the scaling. A 14px
        // text on a 3.75 screen becomes 52.5px, and a second call would give about 197px.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getConstScale(txt.getContext()) * txt.getTextSize());
    }
    // Scale text independent of display characteristics
    static public void constScaleText(Context ctx, Paint p, float size){
        // Here size is expressed in pixels of a 512-pixel reference screen.
        p.setTextSize(Util.getConstScale(ctx) * size);
    }

    // return the maximum element of an array defined by the comparable interface
    static public <T extends Comparable<T>> T max(T t, T ... other){
        if(other.length == 0){
            return t;
        }
        T max = t;
        for(int i = 0; i < other.length; ++i){
            // A strict comparison keeps the earliest of equal maxima. A null element in other
            // throws when compareTo is called.
            if(other[i].compareTo(max) > 0){
                max = other[i];
            }
        }
        return max;
    }

    public interface MapToString<T>{
        public String map(T t);
    }

    /**
     * The output has the same length and order as arr, with one map call per element.
     */
    public static <T> String[] mapString(T[] arr, MapToString<T> map){
        String[] ret = new String[arr.length];
        for(int i = 0; i < arr.length; ++i){
            ret[i] = map.map(arr[i]);
        }
        return ret;
    }

    public static int compareStringIgnoreWhitespace(String str1, String str2){
        // Only space characters are removed, so tabs and newlines still count. "A b" and "ab"
        // compare as 0.
        return str1.replace(" ", "").compareToIgnoreCase(str2.replace(" ", ""));
    }

    /**
     * t_to must be at least as long as t_from. Pairs that differ give "from (to)", for example
     * "ab" and "cd" give "ab (cd)". Equal pairs give the from text, except that an empty from
     * falls back to the to text.
     */
    public static String[] stringArray(Object[] t_from, Object[] t_to) {
        String[] ret = new String[t_from.length];
        for (int i = 0; i < t_from.length; ++i) {
            if(compareStringIgnoreWhitespace(t_from[i].toString(), t_to[i].toString()) != 0){
                ret[i] = t_from[i] + " (" + t_to[i] + ")";
            } else if(t_from[i].toString().isEmpty()) {
                ret[i] = t_to[i].toString();
            } else {
                ret[i] = t_from[i].toString();
            }
        }
        return ret;
    }

    public interface FunctionTU<T, U> {
        public T eval(U u);
    }

    /**
     * A null list maps to null instead of an empty list. Elements are read by index, so each get
     * should be cheap for the list type passed in.
     */
    public static <T, U> List<T> map(List<U> in, FunctionTU<T, U> func) {
        if (in == null) {
            return null;
        }
        List<T> ret = new ArrayList<T>();
        for (int i = 0; i < in.size(); ++i) {
            ret.add(func.eval(in.get(i)));
        }
        return ret;
    }


    // Time: HH:MM:SS or MM:SS format
    public static String formatTime(Number seconds){
        // NaN would otherwise truncate to 0 and print as a valid time, so it is shown as "---".
        if(Double.isNaN(seconds.doubleValue())){
            return "---";
        }

        // intValue truncates fractions toward zero, so 59.9 seconds counts as 59. The sign is
        // formatted separately so that the parts stay positive.
        int val = seconds.intValue();
        boolean neg = val < 0;
        if(neg){
            val = -val;
        }
        // For example, 3725 gives hours 1, min 2 and sec 5, printed as "1:02:05". A value of -75
        // gives "-1:15", because under an hour the minutes are not padded.
        int hours = (int) Math.floor(val/3600);
        int min = (int) Math.floor((val - hours*3600)/60);
        int sec = (int) Math.floor((val - hours*3600 - min*60));
        if(hours > 0) {
            return neg ? String.format("-%d:%02d:%02d", hours, min, sec) : String.format("%d:%02d:%02d", hours, min, sec);
        } else {
            return neg ? String.format("-%d:%02d", min, sec) : String.format("%d:%02d", min, sec);
        }
    }


    // Time: HH:MM or minutes only format
    public static String formatTimeHours(Number seconds){
        if(Double.isNaN(seconds.doubleValue())){
            return "---";
        }

        int val = seconds.intValue();
        boolean neg = val < 0;
        if(neg){
            val = -val;
        }
        int hours = (int) Math.floor(val/3600);
        // Leftover seconds are dropped, not rounded. So 3725 gives "1:02", 125 gives just "2", and
        // -3725 gives "-1:02".
        int min = (int) Math.floor((val - hours*3600)/60);

        if(hours > 0) {
            return neg ? String.format("-%d:%02d", hours, min) : String.format("%d:%02d", hours, min);
        } else {
            return neg ? String.format("-%d", min) : String.format("%d", min);
        }
    }


    // Faster way to create decimal format
    static public HashMap<String, DecimalFormat> decimalFormatMap = new HashMap<String, DecimalFormat>();

    /**
     * Each pattern string gets one shared instance. Any caller that changes that instance's
     * settings changes them for every later caller of the same pattern.
     */
    public static DecimalFormat getDecimalFormat(String format){
        if(decimalFormatMap.containsKey(format)){
            return decimalFormatMap.get(format);
        }
        DecimalFormat ret = new DecimalFormat(format);
        decimalFormatMap.put(format, ret);
        return ret;
    }


    // Cache of resolved color resources
    static public HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
    /**
     * Subclasses supply onClick. genericDialog reads title and textColor to build the button and
     * then stores the created dialog in d.
     */
    public abstract static class GenericButton implements View.OnClickListener {
        public String title;
        /**
         * Integer.MIN_VALUE acts as a marker for "keep the layout's text colour". That value can
         * therefore never be set as a real colour.
         */
        public int textColor = Integer.MIN_VALUE;
        public AppCompatDialog d;
        // Create button. Specify text and what to do on click.
        public GenericButton(String title){
            this.title = title;
        }
        public GenericButton(String title, int textColor){
            this(title);
            this.textColor = textColor;
        }
        /**
         * Does nothing until genericDialog has assigned d.
         */
        public void dismiss(){
            if(this.d != null){
                this.d.dismiss();
            }
        }
    }
    // Generic dialog window
    public static AppCompatDialog genericDialog(
            Context context,
            String title,
            DialogInterface.OnDismissListener dismissListener,
            final int width,
            final int height,
            GenericButton ... buttons) {
        // Passes an empty view array, so the dialog holds only the buttons.
        return genericDialog(context, title, new View[]{}, dismissListener, width, height, buttons);
    }

    // Generic dialog window
    public static AppCompatDialog genericDialog(
            Context context,
            String title,
            View interiorView,
            DialogInterface.OnDismissListener dismissListener,
            final int width,
            final int height,
            GenericButton ... buttons) {
        return genericDialog(context, title, new View[]{interiorView}, dismissListener, width, height, buttons);
    }

    // Generic dialog window
    public static AppCompatDialog genericDialog(
            Context context,
            String title,
            View[] interiorViews,
            DialogInterface.OnDismissListener dismissListener,
            final int width,
            final int height,
            GenericButton ... buttons) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Interior views are added first and buttons after them, so the buttons appear below the
        // content in the order they were passed. Each interior view must have no parent yet,
        // because addView throws for a view that already has one.
        View genericDialogView = inflater.inflate(R.layout.generic_dialog, null);
        LinearLayout innerView = genericDialogView.findViewById(R.id.dialog_view);

        if(interiorViews != null) {
            for(View v : interiorViews) {
                innerView.addView(v);
            }
        }

        for(GenericButton b : buttons) {
            // The generic_button layout root must be a ConstantScaleButton, or this cast throws.
            ConstantScaleButton btn = (ConstantScaleButton)inflater.inflate(R.layout.generic_button, null);
            btn.setText(b.title);
            if(b.textColor != Integer.MIN_VALUE){
                btn.setTextColor(b.textColor);
            }
            btn.setOnClickListener(b);
            innerView.addView(btn);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
        builder.setTitle(title);
        builder.setView(genericDialogView);
        builder.setOnDismissListener(dismissListener);
        final AppCompatDialog d = builder.create();
        // The dialog only exists after create(), so this reference is assigned here, after the
        // listeners are already attached.
        for(GenericButton b : buttons){
            b.d = d;
        }
        // The window size is applied once the dialog is shown. copyFrom keeps the window's other
        // attributes, so only width and height change.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(d.getWindow().getAttributes());
                lp.width = width;
                lp.height = height;
                d.getWindow().setAttributes(lp);
            }
        });
        // Returned unshown, so the caller must call show(), which also triggers the sizing above.
        return d;
    }

    public static int resolveColor(Context ctx, int id) {
        Integer color;
        // The cache is keyed by resource id only, so the theme of the first context that resolves
        // an id applies to all later callers.
        if(colorMap.containsKey(id)){
            return colorMap.get(id);
        }
        // From API 23 the colour is resolved against the context theme, while older releases use
        // the theme-less lookup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            color = ctx.getResources().getColor(id, ctx.getTheme());
        } else {
            color = ctx.getResources().getColor(id);
        }
        colorMap.put(id, color);
        return color;
    }

    /**
     * Thresholds are checked from low to high. For example, with ftp 250 and W' 20000, LTP_max is
     * 250 - 50 = 200. A preNorm of 180 then gives GAUGE_LTP and 230 gives GAUGE_TP, provided both
     * are below Zone2_max.
     */
    public static int getDefaultPowerColor(ShiftController ctrl, double preNorm) {
        double W = ctrl.getWprime();
        double ftp = ctrl.getFtp();
        double pmax = ctrl.getPmax();

        double LTP_max = ftp - W /400;
        double Zone3_max = ShiftController.MeanMaximalPower(ctrl.mDefaultParameters.mWorkoutParameters.RedZone.doubleValue(), pmax, ftp, ctrl.getFatigueMeasurement().getWexp(), W);
        double Zone2_max = ShiftController.MeanMaximalPower(ctrl.mDefaultParameters.mWorkoutParameters.YellowZone.doubleValue(), pmax, ftp, ctrl.getFatigueMeasurement().getWexp(), W);

        // If Zone2_max is not above ftp, this branch can never return GAUGE_OTHER.
        if(preNorm < Zone2_max) {
            if (preNorm < LTP_max) return GAUGE_LTP;
            if (preNorm < ftp) return GAUGE_TP;
            return GAUGE_OTHER;
        }

        if(preNorm < Zone3_max) return GAUGE_MMP180S;

        // Values at or above getPmax0 get the breakthrough colour.
        if(preNorm < ctrl.getPmax0()) return GAUGE_MMP30S;
        else                          return GAUGE_BREAKTHROUGH;
    }
    public static final int GAUGE_LTP            = rgb(74.0f /255.0f, 143.0f/255.0f, 227.0f/255.0f);
    public static final int GAUGE_TP             = rgb(125.0f/255.0f, 212.0f/255.0f, 33.0f /255.0f);
    public static final int GAUGE_OTHER          = rgb(247.0f/255.0f, 232.0f/255.0f, 28.0f /255.0f);
    public static final int GAUGE_MMP180S        = rgb(0.96f, 0.65f, 0.14f);
    public static final int GAUGE_MMP30S         = rgb(0.82f, 0.01f, 0.11f);
    public static final int GAUGE_BREAKTHROUGH   = rgb(0.56f, 0.07f, 1.0f);
    public static final int GAUGE_HIE_AVAILABLE  = rgb(0.89f, 0.29f, 0.53f);

    /**
     * Each channel is expected in 0..1 and is rounded by adding 0.5 before truncating. For
     * example, 0.96 becomes 245.3, then 245, which is 0xF5. Alpha is fixed at 0xFF, and values
     * above 1 spill into the next channel's bits.
     */
    public static int rgb(float r, float g, float b){
        return (int) (0.5f + r*255.0f) << 16
                | (int) (0.5f + g*255.0f) << 8
                | (int) (0.5f + b*255.0f) | 0xFF000000;
    }

    // Delay the output of a queue by a number of elements
    static public class DelayQueue<T> extends ArrayDeque<T>{
        public final int delay;
        public final T zero;

        public DelayQueue(int delay, T zero){
            super();
            this.delay = delay;
            this.zero = zero;
        }

        /**
         * Returns the element pushed delay calls earlier, or zero while warming up. With delay 2,
         * pushing a, b, c returns zero, zero, then a. After warm-up the size stays at delay, and a
         * delay of 0 returns el at once.
         */
        public T pushDelay(T el){
            this.addLast(el);
            if(this.size() > this.delay){
                return this.removeFirst();
            } else {
                return zero;
            }
        }
    }

    /**
     * i always indexes the most recent element, and slots not yet written stay null.
     */
    static public class CircleBuffer<T>{
        public final int n;
        public int i;
        public final T[] arr;

        public CircleBuffer(int n){
            if(n < 1){
                throw new IllegalArgumentException("Buffer size must be a positive value");
            }
            this.n = n;
            // Starting at n-1 makes the first push wrap to index 0. With n = 3, pushing a, b, c, d
            // leaves arr as [d, b, c] with i = 0.
            this.i = n-1;
            //noinspection unchecked
            arr = (T[])new Object[n];
        }

        public void push(T element){
            ++this.i;
            if(this.i >= n){
                this.i = 0;
            }
            this.arr[i] = element;
        }
    }

    static public void ClearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= 22)
        {
            // Removal with a null callback runs without notifying completion, and flush then
            // writes the cookie store to persistent storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            // On releases before 22, CookieSyncManager must be created before CookieManager is
            // used, and sync() persists the removal.
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    // Binary search to find index of left hand side value
    public static int binarySearch0(double[] a, int fromIndex, int length,
                                    double key) {
        int low = fromIndex;
        int half;
        // On an ascending range this returns the first index whose value is >= key, or
        // fromIndex+length when every value is smaller. With {1,2,3,4}, key 2.5 gives 2, key 2
        // gives 1 and key 5 gives 4. Moving low by length-half while shrinking length to half
        // keeps the answer inside [low, low+length].
        for (; length > 0; length = half) {
            half = length >> 1;
            if (key > a[low + half]) {
                low = low + length - half;
            }
        }
        return low;
    }
    // Same search for arrays sorted in descending order
    public static int inverseBinarySearch0(double[] a, int fromIndex, int length,
                                    double key) {
        int low = fromIndex;
        int half;
        for (; length > 0; length = half) {
            half = length >> 1;
            // The inverted test skips values >= key, so on a descending range this returns the
            // first index whose value is below key. With {4,3,2,1}, key 2.5 gives 2, key 3 gives 2
            // and key 5 gives 0.
            if (!(key > a[low + half])) {
                low = low + length - half;
            }
        }
        return low;
    }

    public static int binarySearch(double[] arr, double key){
        if(arr == null || arr.length < 2){
            return 0;
        }
        // The direction is judged from the first two elements only, and equal leading values
        // choose the descending search. Null arrays and arrays shorter than 2 return 0.
        return (arr[1] > arr[0]) ? binarySearch0(arr, 0, arr.length, key)
                                 : inverseBinarySearch0(arr, 0, arr.length, key);
    }

    public static double cap(double lower, double upper, double value){
        double ret = lower;
        // cap(0, 10, 12) gives 10 and cap(0, 10, -3) gives 0. A NaN value fails both comparisons
        // and is returned unchanged.
        if(!(value < ret)) {
            ret = (value > upper) ? upper : value;
        }
        return ret;
    }
}

package tv.privara.rc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Class for key on remote controller
 */
public class KeyView extends ImageView {
    private boolean mPressed = false;
    private String mKey, mTab;
    private boolean mEnabled;
    private MainActivity mContext;
    private int mActiveColor; // color of pressed button


    public KeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Built from code, mEnabled stays false, so this view never forwards presses or releases. The
     * key must not be null, because init lowercases it.
     */
    public KeyView(Context context, String key, String tab) {
        super(context);
        mKey = key;
        mTab = tab;
        init(context);
    }

    /**
     * Reads key, tab and enabled from the styleable. The key attribute is required: it is
     * upper-cased here, so a missing key throws.
     */
    public void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.KeyView, 0, 0);
        mKey = ta.getString(R.styleable.KeyView_key).toUpperCase();
        mTab = ta.getString(R.styleable.KeyView_tab);
        mEnabled = ta.getBoolean(R.styleable.KeyView_enabled, true); // is button enabled (i.e. can send signals)
        ta.recycle();

        init(context);
    }

    /**
     * The context must be a MainActivity, or this cast throws.
     */
    private void init(Context context) {
        mContext = (MainActivity) context;

        setClickable(true);


        String packageName = getContext().getPackageName();
        Resources res = getResources();

        // picture of button (depending on name) when it is pressed and when it is not
        int normalResId = res.getIdentifier((mTab != null ? mTab.toLowerCase() + "_" : "") + mKey.toLowerCase(), "drawable", packageName);
        // Example: tab "Nav" and key "OK" look up nav_ok and nav_ok_pressed; with no tab, ok and
        // ok_pressed.
        int pressedResId = res.getIdentifier((mTab != null ? mTab.toLowerCase() + "_" : "") + mKey.toLowerCase() + "_pressed", "drawable", packageName);

        StateListDrawable states = new StateListDrawable();
        // The pressed image is optional. If it is missing, only the normal image is added and
        // presses show the tint alone.
        try {
            states.addState(new int[]{android.R.attr.state_pressed}, res.getDrawable(pressedResId));
        } catch (Resources.NotFoundException e) {
        }
        // The empty state set matches every state, so it must be added after the pressed one or it
        // would always win. The normal image is required.
        states.addState(new int[]{}, res.getDrawable(normalResId));

        setImageDrawable(states);

        mActiveColor = res.getColor(R.color.colorButtonPressed);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set how button should react when it is pressed
            setBackground(new RippleDrawable(ColorStateList.valueOf(mActiveColor - 0xd8000000), null, null));
        }
    }

    /**
     * Runs on every drawable state change, not only on touches. Key events are sent only when the
     * pressed flag actually flips, so repeated calls send nothing.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();

        // if button was pressed or released
        boolean oldPressed = mPressed;
        // Recomputed from scratch each time, so releasing is seen as the absence of state_pressed.
        mPressed = false;
        for (int i : state) {
            if (i == android.R.attr.state_pressed) {
                mPressed = true;
                break;
            }
        }
        // change color of pressed button
        setColorFilter(mPressed ? mActiveColor : Color.WHITE);

        // and send signal (if key is enabled)
        if (mEnabled && oldPressed != mPressed) {
            if (mPressed) {
                mContext.onKeyPressed(mKey);
            } else {
                mContext.onKeyReleased(mKey);
            }
        }
    }
}

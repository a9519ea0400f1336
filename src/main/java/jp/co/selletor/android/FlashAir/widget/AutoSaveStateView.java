/*
 * Shows the auto-save state as one image inside a RelativeLayout. Both constructors inflate a
 * layout into this view and keep its image child, and callers then drive the display through
 * onStateChange. Each call first clears the previous background and image, so a static icon and
 * the looping saving animation never overlap. It then sets one icon, starts a four-frame
 * animation, or hides the image, depending on the state.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Logger;

public class AutoSaveStateView extends RelativeLayout {

    private static final String TAG = AutoSaveStateView.class.getSimpleName();

    /**
     * animation time
     */
    private static final int ANIMATION_TIME = 50;

    /**
     * auto save image
     */
    private ImageView mAutoSaveStateView;

    public AutoSaveStateView(Context context) {
        super(context, null);
        initView(context);
    }

    public AutoSaveStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * init view
     * @param context
     */
    private void initView(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // returned view is this layout and the lookup searches those children.
        final View view = inflater.inflate(R.layout.auto_save_state_view, this);
        mAutoSaveStateView = view.findViewById(R.id.auto_save_state);
    }

    /**
     * call when state change
     * @param state auto save state
     */
    public void onStateChange(final EnumDefinition.AutoSaveState state) {
        // When no image child with that id was found, state changes are ignored rather than
        // failing.
        if (mAutoSaveStateView == null) {
            return;
        }
        Logger.d(TAG, "onStateChange() state: " + state.toString());
        // Visibility is restored first because an earlier NOT_AVAILABLE state leaves the image
        // GONE.
        mAutoSaveStateView.setVisibility(View.VISIBLE);
        // Clearing the background drops a saving animation left by an earlier call, and the
        // transparent image keeps an old icon from covering the animation, which is drawn as the
        // background.
        mAutoSaveStateView.setBackgroundDrawable(null);
        mAutoSaveStateView.setImageResource(android.R.color.transparent);
        switch (state) {
            case STOP:
                mAutoSaveStateView.setImageResource(R.drawable.ic_auto_save_stop);
                break;
            case SAVING:
                // A new animation is built on each SAVING call. Four frames of 50 ms give one loop
                // every 200 ms, and setOneShot(false) keeps it repeating until a later state
                // replaces the background.
                final AnimationDrawable animDrawable = new AnimationDrawable();
                animDrawable.addFrame(getResources().getDrawable(R.drawable.ic_auto_save_now_1), ANIMATION_TIME);
                animDrawable.addFrame(getResources().getDrawable(R.drawable.ic_auto_save_now_2), ANIMATION_TIME);
                animDrawable.addFrame(getResources().getDrawable(R.drawable.ic_auto_save_now_3), ANIMATION_TIME);
                animDrawable.addFrame(getResources().getDrawable(R.drawable.ic_auto_save_now_4), ANIMATION_TIME);
                animDrawable.setOneShot(false);
                mAutoSaveStateView.setBackgroundDrawable(animDrawable);
                animDrawable.start();
                break;
            case DISCONNECT:
                mAutoSaveStateView.setImageResource(R.drawable.ic_auto_save_disconect);
                break;
            case STORAGE_SHORTAGE:
                mAutoSaveStateView.setImageResource(R.drawable.ic_auto_save_storage_shortage);
                break;
            case NOT_AVAILABLE:
                // The image is hidden rather than changed; the reset to VISIBLE above undoes this
                // on the next state.
                mAutoSaveStateView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}

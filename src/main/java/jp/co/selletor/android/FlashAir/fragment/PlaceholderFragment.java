/*
 * Shows one walkthrough page, chosen by the position given to newInstance, whose content comes
 * from the host activity through FragmentListener; onAttach throws if the host does not implement
 * it. onCreate reads the position and start flag from the arguments, and onCreateView picks the
 * connecting or common layout. onViewCreated fills in the image and message, hides the connecting
 * progress views when needed, and keeps the image's frame animation. setUserVisibleHint then
 * starts or stops that animation as the page comes into or out of view.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.selletor.android.FlashAir.R;

/**
 * Show walkthrough screen
 */
public class PlaceholderFragment extends Fragment
{
    /**
     * Implemented by the host activity; each method answers for a page position as passed to
     * newInstance.
     */
    public interface FragmentListener
    {
        int getImageDrawableResource(int position);
        int getMessageStringResource(int position);
        boolean isAnimatedPage(int position);
        boolean isConnectingPage(int position);
    }
    
    private static final String ARG_SECTION_NUMBER = "sectionNumber";
    /**
     * -1 until the arguments are read; onCreateView builds nothing while the position is negative.
     */
    private int mPosition = -1;
    private FragmentListener mListener;
    private boolean mIsStartFromLicenseScreen = false;
    private ImageView mImageView;
    private TextView mTextView;
    private AnimationDrawable mFrameAnimation;

    /**
     * Create a new instance of PlaceholderFragment
     */
    public static PlaceholderFragment newInstance(int position, boolean startFromLicenseOrWalkThroughScreen)
    {
        PlaceholderFragment f = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, position);
        // This key is a string literal repeated in onCreate, so both places must change together.
        bundle.putBoolean("startFromLicenseOrWalkThroughScreen",
                startFromLicenseOrWalkThroughScreen);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (FragmentListener) activity;
        } catch (ClassCastException e)
        {
            // Fails at once, naming the host's class, when the host does not implement
            // FragmentListener.
            throw new RuntimeException(activity.getClass().getName() + " must implement "
                    + FragmentListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle agm = getArguments();
        if (agm != null)
        {
            mIsStartFromLicenseScreen =
                    agm.getBoolean("startFromLicenseOrWalkThroughScreen");
            mPosition = agm.getInt(ARG_SECTION_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = null;
        // Without a position or a listener no view is returned, so onViewCreated is not called.
        if (mPosition >= 0 && mListener != null)
        {
            rootView = mListener.isConnectingPage(mPosition)
                    ? inflater.inflate(R.layout.walkthrough_connect, container, false)
                    : inflater.inflate(R.layout.walkthrough_common, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mImageView = (ImageView) view.findViewById(R.id.section_image);
        mTextView = (TextView) view.findViewById(R.id.section_msg);

        // Order matters: loadContent must set the image before loadFrameAnimation reads its
        // drawable.
        loadContent();
        hideProgress(view);
        loadFrameAnimation();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false before the view exists, so a hint that arrives early changes
        // nothing.
        if (isVisible())
        {
            if (mFrameAnimation != null)
            {
                if (isVisibleToUser)
                {
                    mFrameAnimation.start();
                }
                else
                {
                    mFrameAnimation.stop();
                }
            }
        }
    }

    // Private method

    private void loadContent()
    {
        if (mListener != null && mImageView != null)
        {
            try
            {
                // Any exception from the lookup is ignored, leaving the image as the layout set
                // it; the message below is handled the same way.
                mImageView.setImageResource(mListener.getImageDrawableResource(mPosition));
            } catch (Exception e)
            {
            }
        }

        if (mListener != null && mTextView != null)
        {
            try
            {
                mTextView.setText(mListener.getMessageStringResource(mPosition));
            } catch (Exception e)
            {
            }
        }
    }

    private void loadFrameAnimation()
    {
        if (mListener != null && mListener.isAnimatedPage(mPosition) && mImageView != null)
        {
            Drawable d = mImageView.getDrawable();
            // Only an AnimationDrawable is kept; any other drawable leaves mFrameAnimation null,
            // so setUserVisibleHint does nothing.
            if (d instanceof AnimationDrawable)
            {
                mFrameAnimation = (AnimationDrawable) d;
            }
        }
    }

    private void hideProgress(View view)
    {
        // The progress bar and waiting message stay visible when the flag from the license or
        // walkthrough screen is set; otherwise connecting pages hide whichever of the two the
        // layout contains.
        if (!mIsStartFromLicenseScreen)
        {
            if (mListener != null && mListener.isConnectingPage(mPosition))
            {
                View viewProgress = view.findViewById(R.id.progressbar_horizontal);
                if (viewProgress != null)
                {
                    viewProgress.setVisibility(View.GONE);
                }
                View viewMsg = view.findViewById(R.id.msg_waiting);
                if (viewMsg != null)
                {
                   viewMsg.setVisibility(View.GONE);
                }
            }
        }
    }
}

/*
 * Shows the no-connection screen with an underlined, coloured link; tapping the link asks the host
 * FSMainViewActivity to connect.
 */
package jp.co.selletor.android.FlashAir.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.selletor.android.FlashAir.FSMainViewActivity;
import jp.co.selletor.android.FlashAir.R;

public class FSNoConnectionViewerFragment extends Fragment {
	public FSNoConnectionViewerFragment() {
		// Required empty public constructor
	}

	public static FSNoConnectionViewerFragment newInstance() {
		FSNoConnectionViewerFragment fragment = new FSNoConnectionViewerFragment();
		return fragment;
	}

	@Override
	public View onCreateView(
			LayoutInflater layoutInflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_fsnoconnection_view, container, false);

		TextView text = (TextView) view.findViewById(R.id.connection_link);
		String color = getString(R.string.color_link);
		// The colour resource is placed after '#' in a font tag, and Html.fromHtml turns the
		// markup into styled text.
		String link = "<font color=#" + color + "><u>" + getString(R.string.message_connect) + "</u></font>";
		text.setText(Html.fromHtml(link));
		text.setClickable(true);
		// The host activity must be FSMainViewActivity, or the click throws ClassCastException.
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FSMainViewActivity) getActivity()).connectFlashAir();
			}
		});

		return view;
	}
}

/*
 * Shows the screen for the disconnected state, with an underlined reconnect link. Tapping the link
 * asks the hosting MainActivity to run its pre-scan checks and start scanning for FlashAir
 * networks.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;

public class DisconnectFragment extends Fragment {

	/**
	 * Initializes UI components.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Assumes the host activity is MainActivity; the click listener keeps this reference.
		MainActivity mainAct = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_layout_disconnect,
				container, false);
		TextView tv = (TextView) view.findViewById(R.id.tv_reconnect);

		// The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24, and older
		// versions use the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tv.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.message_connect)),Html.FROM_HTML_MODE_LEGACY));
		}
		else {
			tv.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.message_connect))));
		}

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainAct.checkBeforeStartScanningNetwork(EnumDefinition.ScanningType.FLASHAIR);

			}
		});

		return view;
	}
}

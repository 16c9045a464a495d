/*
 * Lets the user pick one of two layout modes, 0 or 1, by tapping either the preview image or the
 * radio button for that mode. The stored mode is read from ConfHelper on creation and written back
 * at once on each click. Both buttons are set by hand each time, so exactly one stays checked.
 */
package com.rallevio.neoplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.rallevio.neoplayer.helper.ADHelper;
import com.rallevio.neoplayer.helper.ConfHelper;

public class ConfAct extends BaseAct implements View.OnClickListener {
	ImageView ivLayoutMode_0;
	ImageView ivLayoutMode_1;

	RadioButton rbLayoutMode_0;
	RadioButton rbLayoutMode_1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conf);

		ivLayoutMode_0 = findViewById(R.id.iv_mode_0);
		ivLayoutMode_1 = findViewById(R.id.iv_mode_1);

		ivLayoutMode_0.setOnClickListener(this);
		ivLayoutMode_1.setOnClickListener(this);

		rbLayoutMode_0 = findViewById(R.id.rb_mode_0);
		rbLayoutMode_1 = findViewById(R.id.rb_mode_1);

		rbLayoutMode_0.setOnClickListener(this);
		rbLayoutMode_1.setOnClickListener(this);

		// Any stored value other than 0 checks the second button, so an unexpected mode shows as
		// mode 1.
		int mode = ConfHelper.getLayoutMode(this);
		if (mode == 0) {
			rbLayoutMode_0.setChecked(true);
			rbLayoutMode_1.setChecked(false);
		} else {
			rbLayoutMode_0.setChecked(false);
			rbLayoutMode_1.setChecked(true);
		}
		ADHelper.settingAd(this);
	}

	@Override
	public void onClick(View v) {
		// The image and the radio button of a mode act alike; clicks from any other view are
		// ignored.
		if(v.equals(rbLayoutMode_0) || v.equals(ivLayoutMode_0)) {
			rbLayoutMode_0.setChecked(true);
			rbLayoutMode_1.setChecked(false);
			ConfHelper.saveLayoutMode(this, 0);
		} else if(v.equals(rbLayoutMode_1) || v.equals(ivLayoutMode_1)) {
			rbLayoutMode_0.setChecked(false);
			rbLayoutMode_1.setChecked(true);
			ConfHelper.saveLayoutMode(this, 1);
		}
	}
}

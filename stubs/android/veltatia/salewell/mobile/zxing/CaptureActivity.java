package veltatia.salewell.mobile.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera barcode scanner. The scanner is a device and is not rebuilt here:
 * this plain screen takes the code typed into its field and, on OK, returns it the way the
 * scanner did: String extra "value" with result code 1. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	public static final int RESULT_CODE = 1;
	public static final String VALUE_KEY = "value";

	private EditText vCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);

		vCode = new EditText(this);
		vCode.setHint("条码");
		vCode.setSingleLine(true);
		layout.addView(vCode, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = vCode.getText().toString().trim();
				// A scanner answers only once it has read a code.
				if (code.length() > 0) {
					Intent data = new Intent();
					data.putExtra(VALUE_KEY, code);
					setResult(RESULT_CODE, data);
					finish();
				}
			}
		});
		layout.addView(ok, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}
}

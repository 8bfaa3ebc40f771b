/*
 * Splash screen that shows the app version over a background image. After five seconds it opens
 * Login from a worker thread and finishes itself. Each onResume starts a new wait and onPause
 * interrupts it, so leaving the screen early means no navigation happens.
 */
package veltatia.salewell.mobile.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltatia.salewell.mobile.libs.Function;

public class First extends Activity {
	
	private TextView mIv = null;
	private RelativeLayout mLL = null;
	private Thread mTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume; the five-second wait started here is cancelled in onPause.
		timeCounter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mTimer != null) {
			mTimer.interrupt();
			mTimer = null;
		}
	}
	
	private void initView(){
		mIv = (TextView)findViewById(R.id.welcomepage);
		mIv.setText(" 当前版本号"+Function.getVersionName(getApplicationContext()));
		mLL = (RelativeLayout)findViewById(R.id.hello);
		mLL.setBackgroundResource(R.drawable.first_launcher);
	}

	private void timeCounter()
	{
		mTimer = new Thread()
		{
			public void run()
			{
				super.run();
				try {
					// An interrupt cancels the wait and Login is not opened.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
					return;
				}
				
				toIndex();
			}
		};
		mTimer.start();
	}

	private void toIndex()
	{	
		Intent mIntent = new Intent();
		
		mIntent.setClass(getApplicationContext(), Login.class);
		mIntent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "Login");
		// The launch extras are forwarded only when they contain a referer key, so Login receives
		// the referer along with the other extras.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("referer")) {
			mIntent.putExtras(getIntent().getExtras());
		}
		startActivity(mIntent);		
		
		// finish takes the splash off the back stack, so Back from Login does not return here.
		finish();	
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}

/*
 * Activity that shows its layout, registers with AppManager, then finishes itself from a timer
 * thread after one millisecond. It unregisters from AppManager when it is destroyed.
 */
package veltatia.salewell.mobile.pages;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.mobile.pages.lib.AppManager;

public class ViewPictureService extends Activity {
    private AppManager appManager=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpictureservice);
       appManager=AppManager.getAppManager();
        appManager.addActivity(this);
        // The timer is cancelled right after finish, so it runs only once.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                t.cancel();
            }
        }, 1);

    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
       appManager.finishActivity(this);
    }

}

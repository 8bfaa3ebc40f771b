/*
 * Reads the default display's metrics through the window service and derives sizes and densities
 * from them. Every public method fetches a fresh DisplayMetrics through initSize, so results
 * follow the current display rather than a cached copy. isSmall combines the density with the
 * width to decide whether the screen counts as small.
 */
package veltatia.salewell.mobile.libs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

//返回设备的屏幕信息上下文相关的类
public class ScreenSize {
	
	//将Dip转换为pix
	private int getPixels(Context context, int dip){
		int densityDpi = getIntDensity(context);//ppi
		// Scales by densityDpi over the 160 baseline, and integer division truncates the result;
		// e.g. 10 dip at 240 dpi gives 2400/160 = 15.
		return((dip*densityDpi)/160);
	}
	
	//返回屏幕width
	public static int getWidth(Context context) {
		DisplayMetrics dm = initSize(context);
		return dm.widthPixels;
	}
	
	//返回屏幕width
	public static int getWidthPx(Context context) {
		return (int) (getWidth(context)*getFloatDensity(context) + 0.5f);  
	}
	
	//返回屏幕high
	public static int getHeight(Context context) {
		DisplayMetrics dm = initSize(context);
		return dm.heightPixels;
	}
	
	//返回屏幕high
	public static int getHeightPx(Context context) {
		return (int) (getHeight(context)*getFloatDensity(context) + 0.5f);
	}
	
	//返回density
	public static float getFloatDensity(Context context) {
		DisplayMetrics dm = initSize(context);
		return dm.density;
	}
	
	//返回densityDpi
	//160 - standard density
	public static int getIntDensity(Context context) {
		DisplayMetrics dm = initSize(context);
		return dm.densityDpi;
	}
	
	//判断是否是小屏
	public static Boolean isSmall(Context context) {
		float densityDpi = getFloatDensity(context); //获取像素的系数

		int width=getWidth(context);

		// The width is divided by a factor chosen by density bucket and then compared with 800;
		// e.g. density 2.0 and width 1440 give 1440/2 = 720, so the screen is small. A density of
		// exactly 1.0 falls through to the third branch.
		if(densityDpi > 1.5) {       //高清

			if(width / 2 > 800) {

				return false;        //非小屏

			}

		}else if(densityDpi > 1.0) {  //标清

			if(width/1.5 > 800.0) {

				return false;        //非小屏

			}

		}else if(densityDpi > 0.75) {  //小屏

			if(width>800) {

				return false;        //非小屏

			}

		}else {                      //超小屏

			if(width/0.75 > 800) {

				return false;

			}

		}
		
		return true;
	}
	
	//获取分辨率对象
	public static DisplayMetrics initSize(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
        return dm;
	}
}

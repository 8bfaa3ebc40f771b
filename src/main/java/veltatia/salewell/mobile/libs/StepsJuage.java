package veltatia.salewell.mobile.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.pages.Main;
import veltatia.salewell.mobile.pages.Purchase;
import veltatia.salewell.mobile.pages.lib.LSToast;

/**
 * 进货、库存和报表页面共用的工具函数
 *
 */
@SuppressLint("SimpleDateFormat")
public class StepsJuage {
	
	/**
	 * 登录信息
	 * @return Bundle
	 */
	public static Bundle loginInfo() {
		return UserAuth.getLoginInfo();
	}
	
	/**
	 * 带参数跳转到指定页面
	 * @param cls     目标页面
	 * @param ctx     上下文对象
	 * @param bundle  参数
	 */
	public static void forward(Class<?> cls, Context ctx, Bundle bundle) {
		Intent intent = new Intent(ctx, cls);
		intent.putExtras(bundle);
		start(ctx, intent);
	}
	
	/**
	 * 跳转到指定模块的页面
	 * @param cls       目标页面
	 * @param ctx       上下文对象
	 * @param module    模块编号 (Main.MODULE_KEY)
	 * @param classKey  页面名称 (Main.CLASS_KEY)
	 */
	public static void forward(Class<?> cls, Context ctx, int module, String classKey) {
		Intent intent = new Intent(ctx, cls);
		intent.putExtra(Main.MODULE_KEY, module);
		intent.putExtra(Main.CLASS_KEY, classKey);
		start(ctx, intent);
	}
	
	private static void start(Context ctx, Intent intent) {
		// An application context has no task of its own to start the activity in.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
	
	/**
	 * 保留两位小数
	 * @param number
	 * @return 如 "12.50", 可由Double.valueOf解析
	 */
	public static String changeNumber(double number) {
		return String.format(Locale.US, "%.2f", number);
	}
	
	/**
	 * 关闭游标
	 * @param cursor
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	/**
	 * 关闭共用的数据库对象 (Purchase.dh)
	 * Nothing happens when it is not open.
	 */
	public static void destroyDh() {
		Purchase.closeDB();
	}
	
	/**
	 * 提示信息
	 * @param tips  提示内容
	 * @param ctx   上下文对象
	 */
	public static void showTips(String tips, Context ctx) {
		new LSToast(ctx, tips, LSToast.LENGTH_SHORT);
	}
	
	/**
	 * 获取相对今天的日期
	 * @param offset  偏移天数, -1为昨天
	 * @return yyyy-MM-dd
	 */
	public static String getDay(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}
	
	/**
	 * 获取相对本月的月份
	 * @param offset  偏移月数, -1为上月
	 * @return yyyy-MM
	 */
	public static String getMonth(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, offset);
		return new SimpleDateFormat("yyyy-MM").format(cal.getTime());
	}
	
	/**
	 * 计算两个日期相差的天数
	 * @param early
	 * @param late
	 * @return late - early 的天数, late在前为负
	 */
	public static int daysBetween(Date early, Date late) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(early);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(late);
		long t1 = c1.getTimeInMillis() + c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET);
		long t2 = c2.getTimeInMillis() + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET);
		// Whole local days, so the time of day and a daylight-saving change do not count.
		long day = 24 * 3600 * 1000L;
		return (int) (Math.floorDiv(t2, day) - Math.floorDiv(t1, day));
	}
	
	/**
	 * 计算两个月份相差的月数
	 * @param early  yyyy-MM
	 * @param late   yyyy-MM
	 * @return late - early 的月数
	 * @throws ParseException
	 */
	public static int getMonthSpace(String early, String late) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Calendar c1 = Calendar.getInstance();
		c1.setTime(sdf.parse(early));
		Calendar c2 = Calendar.getInstance();
		c2.setTime(sdf.parse(late));
		return (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12
				+ c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
	}
}

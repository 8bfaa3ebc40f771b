/*
 * Home screen after login: it offers module buttons and a three-step bar, and routes taps to Main
 * with a module key and page index, or to RestoreList for stock-taking. Each resume re-checks
 * whether the current merchant and store have purchase records, which unlocks the sale and
 * stock-taking steps. It then reads the user's permission bitmask and greys out and disables the
 * module buttons the user lacks. Database access goes through the dh field, opened per query.
 * initView must run before updateStepButtons, which uses the step views it finds.
 */
package veltatia.salewell.mobile.pages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import veltatia.salewell.mobile.inc.Config;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.StepsJuage;

/**
 * 流程描述：登陆以后进入首页
 * 功能描述：实现各个模块的跳转接口
 */
public class Index extends FragmentActivity {

	private ImageView iv_pur = null;		// 实现商品进货
	private ImageView iv_sale = null;		// 实现前台销售
	private ImageView iv_reser = null;		// 实现库存盘整
	private ImageView iv_report = null;		// 显示营业报表
	private ImageView iv_more = null;		// 显示更多
	/**
	 * These flags are set to 1 by accessRight when the matching permission is present and are
	 * never reset in this instance; avaliable reads them.
	 */
	private int QTXS=0;						// 前台销售编号
	private int SPJH=0;						// 商品进货编号
	private int KCZL=0;						// 库存盘整编号
	private int MORE=0;						// 更多编号
	private int REPORT=0;					// 营业报表编号
	private Context ctx = null;				// 上下文对象
	private DatabaseHelper dh = null;		// 数据库访问类
	
	private ImageView iv_upload = null;
	
	private ImageView step_pur=null;		// 商品进货步骤提示
	private ImageView step_sale=null;		// 前台销售步骤提示
	private ImageView step_reser=null;		// 库存盘整步骤提示
	
	// 重写onCreate方法
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		ctx = getApplicationContext();
		
		initView();
		updateStepButtons();
	}
	
	// 从权限表中获得当前用户的权限值
	private int getPurview(){
		int purview=0;
		//个人的访问权限
		String user = UserAuth.getLoginInfo().getString("user");
		// Single quotes in the user name are doubled so the name stays inside the SQL literal,
		// e.g. O'Neil becomes O''Neil; a null user matches the empty name.
		String sql = "  SELECT mu_purview  from DT_MerchantUser WHERE mu_user='" + (user == null ? "" : user.replace("'", "''")) + "'";
		if (dh ==null) {
		   dh=new DatabaseHelper(ctx);
		}
		Cursor cursor=dh.Select(sql);
		if(cursor!=null){
		   // Every row is visited, so with several matching rows the last one's value wins; no
		   // rows or a null cursor leave purview at 0.
		   while(cursor.moveToNext()) {
			 if(cursor.getColumnIndex("mu_purview")!=-1){
			   purview =cursor.getInt(cursor.getColumnIndex("mu_purview"));
			     }
			  }
		    cursor.close();
		  }	
		if(dh!=null){
			  dh.getDb().close();
			  dh.close();
		}
		return purview;
	}
	
	// 监听初始化
	private void initView(){
		iv_pur = (ImageView) findViewById(R.id.iv_pur);
		iv_sale = (ImageView) findViewById(R.id.iv_sale);
		iv_reser = (ImageView) findViewById(R.id.iv_reser);
		iv_report = (ImageView) findViewById(R.id.iv_report);
		iv_more = (ImageView) findViewById(R.id.iv_more);	
		iv_upload=(ImageView) findViewById(R.id.iv_upload);
		
		iv_pur.setOnClickListener(new btn_Listener());
		iv_sale.setOnClickListener(new btn_Listener());
		iv_reser.setOnClickListener(new btn_Listener());
		iv_report.setOnClickListener(new btn_Listener());
		iv_more.setOnClickListener(new btn_Listener());
		iv_upload.setOnClickListener(new btn_Listener());
		/*是否进货*/
		step_pur=(ImageView)findViewById(R.id.step_pur);
		step_sale=(ImageView)findViewById(R.id.step_sale);
		step_reser=(ImageView)findViewById(R.id.step_reser);
		
		step_sale.setClickable(false);
		step_reser.setClickable(false);
		
		// setOnClickListener makes a view clickable again, so the setClickable(false) above does
		// not hold; the state that counts is set in updateStepButtons.
		step_pur.setOnClickListener(new btn_Listener());
		step_sale.setOnClickListener(new btn_Listener());
		step_reser.setOnClickListener(new btn_Listener());
	}
	
	// Activity的OnResume()方法被调用
	@Override
	public void onResume(){
		super.onResume();
		// This runs on every return to the screen, so a purchase recorded elsewhere unlocks the
		// later steps on coming back; on first launch it also runs after the call in onCreate.
		updateStepButtons();
		// accessRight must run before avaliable, because accessRight is what sets the flags
		// avaliable checks.
		accessRight(getPurview());
		avaliable();
	}
	
	// 事件不可用
	private void avaliable(){
		if(QTXS==0){
			iv_sale.setClickable(false);
		}
		if(SPJH==0){
			iv_pur.setClickable(false);
		}
		if(KCZL==0){
			iv_reser.setClickable(false);
		}
		if(MORE==0){
			iv_more.setClickable(false);
		}
		if(REPORT==0){
			iv_report.setClickable(false);
		}
	}
	
	// 判断当前是否进行了商品进货请求
	private boolean isPurchase(){
		String sql=" select * from DT_ProductPurchase  where  pp_merchantid = "+StepsJuage.loginInfo().getInt("merchantid")+" and pp_storeid= "+StepsJuage.loginInfo().getInt("storeid");
		Cursor cursor=getDHinstance().Select(sql);
		Log.e("cursor", cursor.getCount()+"-------->");
		// The count is taken before the cursor is closed; any row for this merchant and store
		// counts as a purchase.
		int i=cursor.getCount();
		if(cursor!=null){
			cursor.close();
		}
		closeDB();
		if(i>0){
			return true;
		}
		return false;
	}
	
	// 根据是否进货，进行相应的跳转
	private void updateStepButtons(){
		/*安全控制,判断步骤条*/
		step_pur.setClickable(true);

		// step_pur is always enabled, and this listener replaces the btn_Listener set in initView.
		step_pur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forwardToMain(Main.MODULE_PURCHASE,0); /*进货单*/
			}
		});
		
		// With purchases, both later steps get highlighted images and their own listeners;
		// without, they get default images and are disabled, keeping the btn_Listener from
		// initView, which does nothing for them.
		if(isPurchase()){	
			step_sale.setImageResource(R.drawable.index_step_sales_foc);
			step_reser.setImageResource(R.drawable.index_step_reserve_foc);
			step_sale.setClickable(true);
			step_reser.setClickable(true);
			stepClickListener();
		}else{	
			step_sale.setClickable(false);
			step_reser.setClickable(false);
			step_sale.setImageResource(R.drawable.index_step_sales_def);
			step_reser.setImageResource(R.drawable.index_step_reserve_def);
		}
	}
	
	// 模块跳转接口的单一实现
	private void stepClickListener(){	
		step_sale.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				forwardToMain(Main.MODULE_SALES,0); 
			}
		});
		step_reser.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				StepsJuage.forward(RestoreList.class, ctx, Main.MODULE_RESERVE, "RestoreList");
			}
		});
	}
	
	// 获得数据库对象
	private DatabaseHelper getDHinstance(){
		// Any previous helper is closed first, so at most one is held through this field.
		closeDB();
		dh=new DatabaseHelper(ctx);
		return dh;
	}
	// 关闭数据库对象
	private void closeDB(){
		if(dh!=null){
			if(dh.getDb().isOpen()){
				dh.getDb().close();
				dh.close();
			}
			// dh is nulled even when the database was already closed, so the next getDHinstance
			// starts fresh.
			dh=null;
		}
	}
	// 获得各模块对象进行相应的模块跳转
	public void forwardToMain(int key,int location){
		Intent intent=new Intent();
		// The module key and page index travel as extras under Main's key constants.
		intent.putExtra(Main.MODULE_KEY, key);
		intent.putExtra(Main.PAGE_KEY, location);
		intent.setClass(ctx, Main.class);
		startActivity(intent);
	}
	
	// 按钮点击监听
	private class btn_Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only module button ids are handled; the step views also carry this listener, but
			// their ids fall to default and do nothing.
			switch (v.getId()) {
			case R.id.iv_pur: {
				//进货
				forwardToMain(Main.MODULE_PURCHASE,0);
				break;	
			}
			case R.id.iv_sale: {	
				forwardToMain(Main.MODULE_SALES,0); 
				break;
			}
			case R.id.iv_reser: {
				// 盘点 
				StepsJuage.forward(RestoreList.class, ctx, Main.MODULE_RESERVE, "RestoreList");
				break;
			}
			case R.id.iv_report: {
				// 报表
				forwardToMain(Main.MODULE_REPORT,0); 
				break;
			}
			case R.id.iv_more: {
				// 更多
				forwardToMain(Main.MODULE_MORE,0);
				break;
			}
			case R.id.iv_upload:{
				forwardToMain(Main.MODULE_SETTING,0);
				break;
			}
			default:
				break;
			}
		}
	}

	// 根据权限值设置各模块按钮是否可用
	private void accessRight(int purview) {
		// A module is granted only when every bit of its constant is set in purview: for a
		// constant of 4, purview 6 gives 6 & 4 = 4 and grants, while purview 3 gives 0 and denies.
		// Denied buttons switch to the _foc image and become unclickable; granted ones keep their
		// current image.
		if ((purview & Config._COMMISSION_QTXS) == Config._COMMISSION_QTXS) {
			iv_sale.setClickable(true);
			QTXS=1;
		} else {
			iv_sale.setImageDrawable(getResources().getDrawable(R.drawable.index_sales_foc));
			iv_sale.setClickable(false);
		}
		if ((purview & Config._COMMISSION_SPJH) == Config._COMMISSION_SPJH) {
			iv_pur.setClickable(true);
			SPJH=1;
		} else {
			iv_pur.setImageDrawable(getResources().getDrawable(R.drawable.index_purchase_foc));
			iv_pur.setClickable(false);
		}
		if ((purview & Config._COMMISSION_KCGL) == Config._COMMISSION_KCGL) {
			iv_reser.setClickable(true);
			KCZL=1;
		} else {
			iv_reser.setImageDrawable(getResources().getDrawable(R.drawable.index_reserve_foc));
			iv_reser.setClickable(false);
		}
		if ((purview & Config._COMMISSION_MORE) == Config._COMMISSION_MORE) {
			MORE=1;
			iv_more.setClickable(true);
		} else {
			iv_more.setImageDrawable(getResources().getDrawable(R.drawable.index_more_foc));
			iv_more.setClickable(false);
		}
		if ((purview & Config._COMMISSION_REPORT) == Config._COMMISSION_REPORT) {
			REPORT=1;
			iv_report.setClickable(true);
		} else {
			iv_report.setImageDrawable(getResources().getDrawable(R.drawable.index_report_foc));
			iv_report.setClickable(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

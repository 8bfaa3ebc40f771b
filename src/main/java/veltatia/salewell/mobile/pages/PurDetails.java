/*
 * Reviews the pending purchase held in Purchase.mMemory, where each entry maps code, name,
 * buyprice, buynumber, buytime and buyno to strings. It shows the item count, the total cost, the
 * batch number and a derived next batch number, plus one list row per entry. The save button and
 * the batch label both check whether the batch already has rows in DT_ProductPurchase for the
 * logged-in merchant and store. If it does, the activity finishes; if not, a dialog offers to
 * write the purchase in one transaction and return to Main's purchase module. The activity
 * registers with AppManager in onCreate and is finished through it in onDestroy.
 */
package veltatia.salewell.mobile.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.StepsJuage;
import veltatia.salewell.mobile.pages.lib.AppManager;

public class PurDetails extends FragmentActivity {
	/**
	 * After handlePur this refers to the same list object as Purchase.mMemory, so changes made
	 * through either name are seen by both.
	 */
	public	static	List<Map<String, String>>		receive	= null;				//传递参数
	private	TextView tv_pici= null;										//批次
	private	TextView tv_fee	= null;										//总费用
	private	TextView tv_number=null;									//总数量
	private	TextView tv_newpici=null;									//新批次
	private ListView mLv= null;											//listview
	private Button	bt_SAVE=null;										//保存并返回
	/**
	 * The sum of buyprice × buynumber over all entries.
	 */
	private double 	total= 0;											//费用
	private int 	totalNumber=0;										//总数量
	/**
	 * Holds the buyno of the last entry, because countFee overwrites it on each pass; it stays
	 * null when the list is empty.
	 */
	private String 	pici= null;											//批次
	private MyAdapter myAdapter=null;									//适配器
	private Context ctx=null;
	private DatabaseHelper dh=null;										//数据库
	private AppManager appManger=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pur_details);		
		appManger=AppManager.getAppManager();
		appManger.addActivity(this);
		initView();
		handlePur();
	}

	//初始化所有view
	private void initView(){
		ctx=getApplicationContext();
		tv_pici		=(TextView)findViewById(R.id.pu_det_pici);
		tv_fee		=(TextView)findViewById(R.id.pu_det_fee);
		tv_newpici	=(TextView)findViewById(R.id.pu_det_newpici);
		tv_number	=(TextView)findViewById(R.id.pu_det_number);
		bt_SAVE     =(Button)findViewById(R.id.pu_det_save);
		tv_pici.setClickable(true);
		bt_SAVE.setOnClickListener(
			new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(isSaved(pici))						
						finish();
					else
						dialog();
				}
			});
		tv_pici.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSaved(pici))						
					finish();
				else
					dialog();
			}
		});		
	}
	
	//进货单未保存时提醒
	private void dialog(){
		// Here the negative button is the one labelled Save and the positive button only dismisses
		// the dialog; saving does not finish this activity.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("您还未保存进货单，请点击");
		builder.setNegativeButton("保存",new DialogInterface.OnClickListener() {				
		@Override
        public void onClick(DialogInterface arg0, int arg1) {
		  savetoDB();
		  Intent intent=new Intent();
		  intent.putExtra(Main.MODULE_KEY,Main.MODULE_PURCHASE);		
	      // MODULE_PURCHASE is 0, so Main opens on its first page.
	      intent.putExtra(Main.PAGE_KEY,Main.MODULE_PURCHASE);
		  intent.setClass(ctx, Main.class);			
		  startActivity(intent);
		  arg0.dismiss();		  
         }
		});
		builder.setPositiveButton("退出", new android.content.DialogInterface.OnClickListener(){
         @Override
         public void onClick(DialogInterface arg0, int arg1) {         		
             arg0.dismiss();               		
            }
        });
		builder.create().show();
	}
	
	/**
	 * Each call creates a new helper and stores it in dh, so onDestroy closes the one created most
	 * recently.
	 */
	private DatabaseHelper getDHinstance(){
  	  dh=null;
  	  dh=new DatabaseHelper(ctx);  	  
  	  return dh;
    }
  
    /**
     * Closes only when the helper exists and its database is still open, so a second call is
     * harmless.
     */
    private void closeDB(DatabaseHelper dh){
  	 if(dh!=null && dh.getDb().isOpen()){
  		 dh.getDb().close();
  		 dh.close();
  	 }
    }
	
	/**
	 * A null batch counts as not saved. The batch number is a bound argument, while merchant and
	 * store ids come from the login info. When a row is found, the helper stays open until
	 * onDestroy; otherwise it is closed here.
	 */
	private boolean isSaved(String pici){		
		boolean flag=false;
		if(pici==null)
			return flag;
		String sql=" select * from "+
				   " DT_ProductPurchase  "+
		           " where  pp_buyno = ? "+
				   " and   pp_merchantid = "+StepsJuage.loginInfo().getInt("merchantid")+
				   " and pp_storeid= "+StepsJuage.loginInfo().getInt("storeid")+" ";
		dh=getDHinstance();
		Cursor cursor= dh.getDb().rawQuery(sql, new String[]{pici});
		if(cursor.getCount() > 0) {
			StepsJuage.closeCursor(cursor);
			flag =true;
		}else{
			StepsJuage.closeCursor(cursor);
			closeDB(dh);
			flag=false;
		}
		return flag;
	}
	
	//保存进货单到数据库
	private void savetoDB(){
		// Uses its own helper rather than dh. Product details, purchase rows and warehouse values
		// are written inside one transaction, which is committed because setTransactionSuccessful
		// runs before endTransaction.
		DatabaseHelper dh=new DatabaseHelper(this.getApplicationContext());
		dh.getDb().beginTransaction();
		Purchase.saveToProductDetail(receive,ctx,dh);
		saveToProductPurchase(receive,ctx,dh);
		Purchase.saveToWarehouseValues(receive,ctx,dh,pici);
		dh.getDb().setTransactionSuccessful();
		dh.getDb().endTransaction();
		dh.getDb().close();
		dh.close();
	}
	
	//保存进货单
	private void saveToProductPurchase(List<Map<String, String>> mMemory,Context ctx,DatabaseHelper dh){		
  		// One row is written per list entry. The supplier is the literal text "null", and each row
  		// gets its entry's date.
  		for(int i=0 ;i<mMemory.size();i++){
  			ContentValues values		= new ContentValues();		
  			values.put("pp_prodcode", mMemory.get(i).get("code").trim());//条码
  			values.put("pp_buyprice", String.valueOf(mMemory.get(i).get("buyprice")));//进价
  			values.put("pp_buyamount", String.valueOf(mMemory.get(i).get("buynumber")));//进货数量
  			values.put("pp_supplier", "null");//供货商
  			values.put("pp_prodname", mMemory.get(i).get("name"));//商品名
  			values.put("pp_buydate",mMemory.get(i).get("buytime"));//进货日期
  			values.put("pp_buyno", mMemory.get(i).get("buyno").toString().trim());//批次号
  			String picimg = "";
  			String picmark = "";
  			values.put("pp_billimg", picimg);//单据图片地址
  			values.put("pp_remark", picmark);//备注
  			// Before inserting, the row is passed through Purchase.DT_ProductPurchaseValues; the
  			// returned flag is only printed.
  			boolean flag=dh.insert("DT_ProductPurchase", Purchase.DT_ProductPurchaseValues(values));
  			System.out.println(flag+"product");
  		}

	}

	/*计算新批次
	 * 原理：旧批次号前8位是日期，第9到10位是序号，将序号加一、补足两位后接在日期后就是新的批次号
	 */
	private String countNewPiCi(){
		// The batch number must have at least 10 characters. If characters 8 and 9 are "07", the
		// result ends "08"; "09" gives "10", and "99" gives "100", making the result eleven
		// characters long.
		int  num=Integer.parseInt(pici.toString().trim().substring(8,10));
		System.out.println("xxx");
		System.out.println(pici.toString());
		System.out.println(num+"");
		num=num+1;
		System.out.println(num+"");
		// Zero padding applies only below 10, so one-digit sequence numbers keep the two-character
		// width.
		String pc=pici.substring(0, 8)+(num<10?"0":"")+num;
		return pc;
	}
	
	private void handlePur(){
		receive=new ArrayList<Map<String, String>>();
		receive=Purchase.mMemory;
		if(receive!=null){
			// This counts entries, not the sum of quantities. With an empty list, the fee and
			// batch labels are left unset and no list is attached.
			totalNumber=receive.size();
			if(totalNumber>0){
				countFee();
				handleLISTVIEW();
			}
			tv_number.setText(""+totalNumber);
		}		
	}
	
	//计算进货单总费用
	private void countFee(){
		for( int i=0;i<receive.size();i++){
			pici=receive.get(i).get("buyno");
			// Double.valueOf throws if the price or quantity is not numeric. For two entries of
			// 2.5 × 4 and 3 × 2, total becomes 10 + 6 = 16.
			double price	=	Double.valueOf(receive.get(i).get("buyprice"));
			double nuber	=	Double.valueOf(receive.get(i).get("buynumber"));
			total += price*nuber;								
		}
		tv_fee.setText(""+StepsJuage.changeNumber(total));
		tv_pici.setText(""+pici);
		// Runs after the loop, so the next batch number is derived from the last entry's buyno.
		tv_newpici.setText(countNewPiCi());
		
		
	}
	
	private void handleLISTVIEW(){
		mLv=(ListView)findViewById(R.id.pu_det_listview);	
		mLv.setAdapter(InstanceAdapter());		
	}
	
	/**
	 * Creates the adapter once and reuses it on later calls.
	 */
	private MyAdapter InstanceAdapter(){
		if(myAdapter==null)
			myAdapter=new MyAdapter(getApplicationContext());
		return myAdapter;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDB(dh);
		dh=null;
		appManger.finishActivity(this);
	}
	
	//listview 适配器
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater=null;
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return receive.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int location, View convertView, ViewGroup parent) {
			ViewHolder holder;		
			if (convertView == null) {
				holder	= new ViewHolder();
				convertView = mInflater.inflate(R.layout.pu_det_listview, null);
				holder.edit		=(Button)convertView.findViewById(R.id.pu_det_lv_edit);
				holder.lv_num	=(TextView)convertView.findViewById(R.id.pu_det_lv_number);
				holder.lv_price	=(TextView)convertView.findViewById(R.id.pu_det_lv_price);
				holder.lv_fee	=(TextView)convertView.findViewById(R.id.pu_det_lv_totalfee);
				holder.lv_name	=(TextView)convertView.findViewById(R.id.pu_det_lv_title);
				holder.lv_code	=(TextView)convertView.findViewById(R.id.pu_det_lv_code);
				convertView.setTag(holder);				
			}else{
				holder=(ViewHolder) convertView.getTag();											// Get holder back...much faster than inflate
			}			
			String num=receive.get(location).get("buynumber").toString();
			holder.lv_num.setText(num);
			String price=receive.get(location).get("buyprice").toString();
			holder.lv_price.setText(price);
			double total=Double.valueOf(num)*Double.valueOf(price);
			holder.lv_fee.setText(""+total);
			holder.lv_name.setText(receive.get(location).get("name").toString());
			// Shows the 1-based row number in the code field, not the product barcode.
			holder.lv_code.setText((location+1)+"");
			holder.edit.setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Bundle args=new Bundle();
						args.putInt("location", location);
						Intent mIntent = new Intent();
						mIntent.putExtra(Main.MODULE_KEY,Main.MODULE_PURCHASE);		
						mIntent.putExtra(Main.PAGE_KEY,Main.MODULE_PURCHASE);
		        		mIntent.putExtra("location", location);
		        		mIntent.setClass(getApplicationContext(), Main.class);
		                startActivity(mIntent);	
		                appManger.finishActivity(PurDetails.this);
		                finish();
								
					}
				});
			return convertView;
		}
		
	}		
	/**
	 * Caches a row's child views so getView does not have to look them up again on reuse.
	 */
	private class ViewHolder{
		private Button  edit 		= null;
		private TextView lv_num		= null;										
		private TextView lv_price	= null;
		private TextView lv_fee		= null;
		private TextView lv_name	= null;
		private TextView lv_code	= null;
	}
}

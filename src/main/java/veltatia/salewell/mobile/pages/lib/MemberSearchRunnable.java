/*
 * Looks up a member by an 11-character mobile number or a 14-character card number. It adds the
 * discount and level name from MemberDiscount, then posts the result list to a Handler as message
 * ASYNCTASK_CODE. getInstance keeps one shared instance, and the three-argument overload sets the
 * search text that run reads. destoryInstance drops the instance.
 */
package veltatia.salewell.mobile.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.pages.sql.MemberDiscount;
import veltatia.salewell.mobile.pages.sql.MerchantMember;

public class MemberSearchRunnable implements Runnable{
	private Context mContext;
	private Handler mHandler;
	public static final int ASYNCTASK_CODE=2;
	public static final int LENGTH_MOBILE=11;
	public static final int LENGTH_CARDNO=14;
	
	private String mMember;
	
	public MemberSearchRunnable(Context context,Handler handler){
		this.mContext=context;
		this.mHandler=handler;
	}
	
	/**
	 * Stores the member search text, not a product code. run branches on its length, and a null
	 * value ends in the caught NPE, so an empty list is posted.
	 */
	public  void setProductCode(String member){
		this.mMember=member;
	}
	
	public static MemberSearchRunnable mInstance;
	
	/**
	 * Only the first call's context and handler are kept; later calls return the existing instance
	 * unchanged.
	 */
	public static MemberSearchRunnable getInstance(Context context,Handler handler){
		if(mInstance==null){
			mInstance=new MemberSearchRunnable(context,handler);
		}
		return mInstance;
	}
	
	public static MemberSearchRunnable getInstance(Context context,Handler handler, String member){
		if(mInstance==null){
			mInstance=new MemberSearchRunnable(context,handler);
		}
		mInstance.setProductCode(member);
		return mInstance;
	}

	/**
	 * Clears the context and the static reference so the next getInstance builds a new instance.
	 */
	public static void destoryInstance(){
		if(mInstance!=null){
			mInstance.mContext=null;
			mInstance=null;
			System.gc();
		}
	}
	
	@Override
	public void run(){
		Log.e("MemberSearchRunnable", "run " + mMember);
		List<ContentValues> member=new ArrayList<ContentValues>();
		DatabaseHelper dh=new DatabaseHelper(mContext);
		try {
			// Any other length runs no query, so the handler receives an empty list.
			if(mMember.length()==LENGTH_MOBILE){
				member=MerchantMember.queryByMobile(dh.getDb(), mMember);
			}else if(mMember.length()==LENGTH_CARDNO){
				member=MerchantMember.queryByCardno(dh.getDb(), mMember);
			}
			if(member.size()>0){
				// 判断会员折扣
				LinkedHashMap<Integer,String[]> cheap = MemberDiscount.getMemberDiscount(dh.getDb());
				String memberName = "";
				double memberDiscount = 1;	// 折扣数值
				// A discount is applied only for a valid member whose level appears in the table.
				// For level 2 with entry {x, "0.9", name}, memberDiscount becomes 0.9 and
				// memberName becomes name. Otherwise they stay 1 and "".
				if (member.get(0).getAsInteger("mm_valid") == 1 && cheap.size() > 0)
				{
					// 会员存在并有效，会员段位存在，判断是否享受折扣
					int level = member.get(0).getAsInteger("mm_level");
					if (cheap.containsKey(level))
					{
						String[] zk = cheap.get(level);
						memberDiscount = Double.valueOf(zk[1]);
						memberName = zk[2];
					}
				}
				cheap.clear();
				// These keys are added to the first row for the receiver to read.
				member.get(0).put("memberName", memberName);
				member.get(0).put("memberDiscount", memberDiscount);
				member.get(0).put("useMember", true);
			}
		} catch (NullPointerException e) {
			System.out.println("MemberSearchRunnable->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("MemberSearchRunnable->ClassCastException");
		} catch (IllegalStateException e){
			System.out.println("MemberSearchRunnable->IllegalStateException");
		} catch (Exception e){
			System.out.println("MemberSearchRunnable->Exception");
		}
		dh.getDb().close();
		dh.close();

		// The list travels as the message's obj, even when it is empty.
		Message message = mHandler.obtainMessage(ASYNCTASK_CODE, member);
		mHandler.sendMessage(message);
	}
}

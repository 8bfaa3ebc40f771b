/*
 * Shows every picture of one product in a three-column grid and opens PictureView for the tapped
 * one. The product id arrives as an intent extra and is kept in the static mProductid. onResume
 * posts a delayed message, whose handler shows a Loading view and starts asyncTask. That task
 * waits 500 ms and reads the product row off the main thread. onPostExecute then builds the static
 * object array of file names, attaches PictureWallAdapter, and fills its cache with full bitmaps.
 * The isHandler flag gates every callback so nothing runs after onDestroy.
 */
package veltatia.salewell.mobile.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.ScreenSize;
import veltatia.salewell.mobile.pages.R;
import veltatia.salewell.mobile.pages.sql.ProductPurchaseJoinProductDetail;

public class ListPicture extends FragmentActivity{
	
	/**
	 * Touching either strip closes the activity, but only while isHandler is true.
	 */
	private TextView vTop,vBottom;
	
	public static final String PICTURE_FOLDER="picture";
	/**
	 * File names of the current product's pictures. The adapter reads entry i for grid cell i, and
	 * the tapped entry is passed on to PictureView. It is set to null in onDestroy.
	 */
	public static String [] object;
	
	public static final String PRODUCTID_KEY="veltatia.salewell.mobile.pages.lib.ListPicture.productid_key";
	/**
	 * Static, so a value survives between launches until onDestroy resets it to 0. onResume
	 * queries only when it is greater than 0.
	 */
	public static int mProductid=0;
	
	private GridView vGridView;
	private PictureWallAdapter adapter=null;
	private Loading mLoading=null;
	
	private ContentValues mCurrentProduct;
	/**
	 * True from onCreate until onDestroy. Handler, touch, scroll and task callbacks all check it
	 * first, so work that arrives after destruction is skipped.
	 */
	private Boolean isHandler=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_picture);
		Log.e("ListPicture", "onCreate");
		isHandler=true;
		
		// Without the extra, the previous static id is kept.
		if(getIntent().hasExtra(PRODUCTID_KEY)){
			mProductid=getIntent().getIntExtra(PRODUCTID_KEY, 0);
		}
		
		vTop=(TextView)findViewById(R.id.listPicture_top);
		vBottom=(TextView)findViewById(R.id.listPicture_bottom);
		vGridView=(GridView) findViewById(R.id.listPicture_list);
		
		vTop.setOnTouchListener(new Touchs());
		vBottom.setOnTouchListener(new Touchs());
	}
	
	private class Touchs implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(isHandler){
				finish();
			}
			// Returning false leaves the event unconsumed.
			return false;
		}
	}
	
	/**
	 * Each call opens a new helper, which the caller must hand to dbDestory.
	 */
	private DatabaseHelper getDh(){
		return new DatabaseHelper(getApplicationContext());
	}
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	private void removeLoading(){
		// instanceof is false for null, so a second call does nothing.
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading=null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("ListPicture", "onResume");
		// The grid's tag becomes true once pictures are shown, so a later resume does not reload
		// them. Any pending query message is removed first so only one is queued.
		if(isHandler && mProductid>0 && (vGridView.getTag()==null || !(Boolean)vGridView.getTag())){
			removeSearchProductDelayMessage();
			setSearchProductDelayMessage();
		}
	}
	
	
	/**
	 * Delay before the query message fires.
	 */
	private static final int DELAYRUN_TIME_QUERYPRODUCT=500;			//查询商品信息延迟时间
	private static final int DELAYRUN_TIME_DEFAULT=500;						//默认属性默认延迟时间
	private static final int DELAYRUN_WHAT_QUERYPRODUCT=0;

	/**
	 * Passed to asyncTask and returned as "what" in its result Bundle, which selects the branch in
	 * onPostExecute.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT=1;
	
	
	/**
	 * Created with the activity, so messages are handled on the main thread, where the Loading
	 * view and the task can be started.
	 */
	Handler mDelay=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isHandler){
				// Drops any Loading still shown before a new one is created, so at most one
				// exists.
				removeLoading();
				switch(msg.what){
					case DELAYRUN_WHAT_QUERYPRODUCT:			//查询商品列表
						mLoading=new Loading(ListPicture.this, vGridView);
						mLoading.setText("正在读取图片");
						mLoading.show();
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
					break;
				}
			}
		}
	};
	
	private void removeDelayMessage(int what){
		if(mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	private void removeSearchProductDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);
	}
	private void setDelayMessage(int what,int time){
		// Removing first means a repeated call restarts the delay instead of queueing a second
		// message.
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what, time);
	}
	private void setSearchProductDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_QUERYPRODUCT);
	}
	
	private void clearCurrentProductList(){
		// Empties the old map in place before setCurrentProduct swaps in the new row.
		if(mCurrentProduct!=null && mCurrentProduct.size()>0)mCurrentProduct.clear();
	}
	
	private void setCurrentProduct(ContentValues cv){
		clearCurrentProductList();
		mCurrentProduct=cv;
	}
	
	/*****************************************************
	 * getProduct 
	 * @param id 商品编号
	 *****************************************************/
	
	private void getProduct(int id){
		// Runs on the task's background thread. When the query returns no rows, mCurrentProduct
		// keeps whatever it held before.
		DatabaseHelper dh=getDh();
		try {
			List<ContentValues> list=ProductPurchaseJoinProductDetail.queryProductByPDID(dh.getDb(),id,-1);
			if(list.size()>0){
				
				// Only the first matching row is used.
				setCurrentProduct(list.get(0));

				// ""+null yields the text "null", so a missing description becomes "".
				if((""+mCurrentProduct.getAsString("pd_describe")).trim().equals("null"))mCurrentProduct.put("pd_describe", "");
			} 
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		Log.e("getProduct",""+mCurrentProduct);
		dbDestory(dh);
		
	}
	/**
	 * Joins pd_prodimg and pd_memo into one comma list. For example, "a.jpg,b.jpg" plus "c.jpg"
	 * gives three names. pd_memo is added only when pd_prodimg is non-empty. The result is an
	 * empty array when there is no product or no images, and null when an NPE is caught.
	 */
	private String[] getCurrentPic(){
		if(mCurrentProduct!=null && mCurrentProduct.size()>0){
			try {
				// Strips every occurrence of the text "null", which is what ""+ produces for a
				// missing value.
				String img=(""+mCurrentProduct.getAsString("pd_prodimg")).trim().replace("null", "");
				if(img.length()>0){
					String memoImg=(""+mCurrentProduct.getAsString("pd_memo")).trim().replace("null", "");
					if(memoImg.length()>0)img+=","+memoImg;
				} 

				if(img.length()>0){
					return img.split("\\,");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		}
		return new String[0];
	}
	
	
	
    /**
     * Decodes the full-size file from DatabaseHelper._DB_PATH2 plus "picture/" plus the name. A
     * missing file falls back to the empty_photo resource, and any exception yields null. It is
     * used to preload the adapter's cache.
     */
    public Bitmap getBitmap(String path){
            Bitmap bitmap=null;
            try {
            	String img=DatabaseHelper._DB_PATH2+PICTURE_FOLDER+"/"+path;
            	Log.e("getBitmap", ""+img);
            	File mfile=new File(img);
            	if(mfile.exists()){
            		bitmap=BitmapFactory.decodeFile(img);
            	}else{
            		InputStream is=getResources().openRawResource(R.drawable.empty_photo);
            		BitmapFactory.Options options=new BitmapFactory.Options();
                	options.inJustDecodeBounds =false;
            		bitmap=BitmapFactory.decodeStream(is,null,options);
            		is.close();
            	}
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return bitmap;
    }
    
    @Override
    protected void onDestroy() {
    	// Cleared first so that pending messages, scroll events and a running task become no-ops.
    	isHandler=false;
    	clearCurrentProductList();
    	// Resets the static state so a later launch without the extra loads nothing.
    	mProductid=0;
    	object=null;
    	adapter=null;
    	removeLoading();
    	mLoading=null;
    	vGridView=null;
    	super.onDestroy();
    }
	
    /**
     * Square cells a third of the screen wide. getView draws a thumbnail at once. Bitmaps put into
     * mMemoryCache by the activity replace those thumbnails for the visible cells on the first
     * scroll callback and whenever scrolling stops.
     */
    public class PictureWallAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener{
		public LruCache<Integer,Bitmap> mMemoryCache;
		private GridView mPhotoWall;
		private boolean isFirstEnter=true;
		
		private int mColumnWidth=0;
		private int mFirstVisibleItem,mVisibleItemCount;
		
		public PictureWallAdapter(Context context, int textViewResourceId,String[] objects, GridView photoWall){
			super(context, textViewResourceId,objects);
			mPhotoWall=photoWall;
			// The cache budget is in bytes: one eighth of the maximum heap. A 64 MB heap, for
			// example, gives an 8 MB cache, matched by sizeOf returning bytes.
			int maxMemory=(int)Runtime.getRuntime().maxMemory();
			int cacheSize=maxMemory/8;
			Log.e("PictureWallAdapter maxMemory", ""+maxMemory);
			
			int width=ScreenSize.getWidth(context);
			// Three columns after subtracting 6 px; a 720 px screen gives (720-6)/3 = 238 px per
			// side.
			mColumnWidth=(width-6)/3;
			Log.e("PictureWallAdapter ScreenSize", " "+width+" "+mColumnWidth);
			
			mMemoryCache=new LruCache<Integer, Bitmap>(cacheSize){
				@Override
				protected int sizeOf(Integer key, Bitmap bitmap) {
					// getByteCount exists from API 12. Below that, row bytes times height gives
					// the same byte count.
					return Build.VERSION.SDK_INT<12?bitmap.getRowBytes()*bitmap.getHeight():bitmap.getByteCount();
				}
			};
			
			// The adapter registers itself, so scroll events drive loadBitmaps.
			mPhotoWall.setOnScrollListener(this);
		}
		
		
		@Override
		public View getView(int position, View convertView,ViewGroup parent){
			Log.e("PictureWallAdapter getView",""+position);
			View view;
			if (convertView==null){
				view=LayoutInflater.from(getContext()).inflate(R.layout.list_picture_item,null);
				// Only newly inflated cells get the square size; recycled cells keep theirs.
				view.setLayoutParams(new AbsListView.LayoutParams(mColumnWidth, mColumnWidth));
			}else{
				view=convertView;
			}
			ImageView photo=(ImageView)view.findViewById(R.id.picture_item);
			// Tagging with the position lets loadBitmaps find this ImageView through
			// findViewWithTag. A recycled view is re-tagged here with its new position.
			photo.setTag(position);
			setImageView(position,photo);
			return view;
		}
		
		private Bitmap stringtoBitmap(String string) throws Exception{   
            String img=DatabaseHelper._DB_PATH2+PICTURE_FOLDER+"/"+string;
            Log.e("PictureWallAdapter stringtoBitmap", ""+img);
            return BitmapFactory.decodeFile(img);
		}   
		
		private void setImageView(int position,ImageView imageView){
				Log.e("PictureWallAdapter setImageView", ""+position);
			try {
				// Decodes the whole file on the calling thread, then crops and scales it to a
				// mColumnWidth square. A null result shows the placeholder.
				Bitmap bitmap=ThumbnailUtils.extractThumbnail(stringtoBitmap(ListPicture.object[position]),mColumnWidth,mColumnWidth);
				if(bitmap!=null){
					imageView.setImageBitmap(bitmap);
				}else{
					imageView.setImageResource(R.drawable.empty_photo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void addBitmapToMemoryCache(int key,Bitmap bitmap){
			// Null bitmaps are ignored, and an existing entry for the key is never replaced.
			if(bitmap!=null && getBitmapFromMemoryCache(key)==null){
				mMemoryCache.put(key,bitmap);
			}
		}
		public Bitmap getBitmapFromMemoryCache(int key){
			return mMemoryCache.get(key);
		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once scrolling stops, cached bitmaps are applied to the range last recorded by
			// onScroll.
			if(isHandler && scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
			}
		}


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			if(isHandler){
				mFirstVisibleItem=firstVisibleItem;
				mVisibleItemCount=visibleItemCount;
				Log.e("onScroll", mFirstVisibleItem+" "+mVisibleItemCount);
				// The first callback with visible items applies the cache once, since no idle
				// state arrives until the user scrolls.
				if(isFirstEnter && visibleItemCount>0){
					loadBitmaps(firstVisibleItem, visibleItemCount);
					isFirstEnter=false;
				}
			}
		}
		
		private void loadBitmaps(int firstVisibleItem,int visibleItemCount){
			Log.e("loadBitmaps",firstVisibleItem+" "+firstVisibleItem);
			try {
				// Covers positions first through first+count-1; for example, first 3 and count 6
				// give 3 to 8. Positions without a cached bitmap keep the thumbnail from getView.
				for(int i=firstVisibleItem;i<firstVisibleItem+visibleItemCount;i++){
					Bitmap bitmap=getBitmapFromMemoryCache(i);
					if(bitmap!=null){
						ImageView imageView=(ImageView)mPhotoWall.findViewWithTag(i);
						if(imageView!=null && bitmap!=null){
							imageView.setImageBitmap(bitmap);		
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	
	/**
	 * Carries out one background job chosen by params[0]. The only job sleeps 500 ms, loads the
	 * product, and tags the result Bundle with "what" so onPostExecute knows what to display.
	 */
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
		
		@Override
		protected Bundle doInBackground(Integer ... params) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("result", true);
			// If the activity is already destroyed, no "what" is stored and no query runs.
			if(isHandler){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				switch(params[0]){
					case ASYNCTASK_KEY_QUERYPRODUCT:
						bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
						getProduct(mProductid);
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values){}

		@Override
		protected void onPostExecute(Bundle res){
			if(isHandler){
				int what;
				// A Bundle without "what" maps to -1, which matches no case.
				if(res.containsKey("what"))
					what=res.getInt("what");
				else
					what=-1;
				
				switch(what){
					case ASYNCTASK_KEY_QUERYPRODUCT:
						// When no product was found the grid is left untouched, and only the
						// Loading view is removed.
						if(mCurrentProduct!=null && mCurrentProduct.size()>0){
							object=getCurrentPic();
							Log.e("object", ""+object.length);
							vGridView.setVisibility(View.VISIBLE);	
							adapter=new PictureWallAdapter(ListPicture.this, 0, object, vGridView);
							vGridView.setAdapter(adapter);
							// Preloads full bitmaps for every picture on the main thread, keyed by
							// position to match the cell tags.
							for(int i=0;i<object.length;i++){
								adapter.addBitmapToMemoryCache(i, getBitmap(object[i]));
							}
							adapter.notifyDataSetChanged();

							vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,View arg1, int arg2, long arg3) {
									Intent intent=new Intent(ListPicture.this,PictureView.class);
									// Passes the whole name array plus the tapped position.
									intent.putExtra("veltatia.salewell.mobile.pages.lib.PictureView.picture_name_key",object);
									intent.putExtra("veltatia.salewell.mobile.pages.lib.PictureView.picture_index_key",arg2);
									startActivity(intent);
								}
							});
							// Marks the grid as loaded so onResume will not query again.
							vGridView.setTag(true);
						}
					break;
				}
				removeLoading();
			}
		}
	}
}

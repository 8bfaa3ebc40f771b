/*
 * Shows the pictures of a purchase bill in a grid. onCreate builds the layout, opens
 * ViewPictureService, creates a static bitmap cache and reads the "pici" batch extra. onResume
 * waits one second, then sends message 2 to the handler on the UI thread. The handler fills the
 * static object array with paths relative to external storage, taken either from Purchase.picMap
 * or from the database. show then decodes each path into the cache, keyed by array index, and
 * binds PhotoWallAdapter. Tapping a cell opens GalleryActivity with its position; touching the top
 * or bottom strip closes the screen.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.StepsJuage;
import veltatia.salewell.mobile.pages.lib.AppManager;

@SuppressLint({"HandlerLeak", "NewApi"})
public class ViewPicture extends Activity {
    private PhotoWallAdapter adapter;
    private GridView mPhotoWall;
    private Context ctx = null;
    private DatabaseHelper dh = null;
    private RelativeLayout progress = null;
    private LinearLayout view = null;
    private LinearLayout container = null;
    // Batch number from the "pici" extra; getPic uses it to find the purchase row.
    private String pici = null;
    private AppManager appManager = null;
    private TextView view_top;
    private TextView view_bottom;
    /* 图片缓存技术 */
    public static LruCache<Integer, Bitmap> mMemoryCache;

    // 图片 *** 目前任然采用数组的模式
    public static String[] object = new String[6];

    /*
     * 加载图片数据的handler
     */
    private Handler mHandler = new Handler() {
        // Runs on the UI thread because the handler is created with the activity, so the timer in
        // onResume can change views through it.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                }
                break;
                case 2: {
                    mPhotoWall = (GridView) findViewById(R.id.photo_wall);
                    StringBuffer pic = new StringBuffer("");
                    System.out.println("xxxxx" + Purchase.picMap.toString());
                    if (Purchase.picMap == null || Purchase.picMap.size() == 0) {
                        /* 采购管理没有进入到本页面 */
                        getPic();// 去数据库查询图片

                    } else {
                        /*采购管理进入到本页面*/
                        for (int i = 0; i < Purchase.picMap.size(); i++) {
                            // Each entry is prefixed and joined with commas; the trailing comma
                            // yields no empty element when split, so {0:"a.jpg",1:"b.jpg"} gives
                            // two paths and replaces the six-slot array with one of length two.
                            pic.append("com.veltatia/picture/").append(
                                    Purchase.picMap.get(i)).append(",");
                        }
                        object = pic.toString().split(",");
                        for (int q = 0; q < object.length; q++) {

                            Log.e("oooooooooooooooo", object[q]);
                        }
                    }
                    // 根据对象数组是否刚刚被赋值，对提示框加以隐藏
                    if (object.length > 0) {
                        progress.setVisibility(View.GONE);
                        mPhotoWall.setVisibility(View.VISIBLE);
                        show();
                    }

                }
                break;
                default:
                    break;
            }

        }


    };

    /* 返回图片 */
    public static Bitmap returnPic(String path) {
        // Resolves the path under external storage and returns null if the file is missing or
        // decoding throws. RGB_565 stores two bytes per pixel. A null path becomes the text "null"
        // in the string.
        try {
            String s = Environment.getExternalStorageDirectory().getPath() + "/"
                    + path;
            File mfile = new File(s);
            if (mfile.exists()) {

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                // 直接指定位图的像素根据位图尺寸为其分配内存
                opt.inPurgeable = true;
                // 指定是否应该共享一个对输入数据或字节数组到内部字节数组的引用
                opt.inInputShareable = true;
                // 返回解码后的图像
                Log.e("path", "---" + s);

                Bitmap m = BitmapFactory.decodeFile(s, opt);
                return m;

            } else {
                System.out.println("文件不存在");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /* 显示图片 */
    private void show() {
        // The progress view is hidden in the handler just before this call, so the grid takes its
        // place.
        container.setVisibility(View.VISIBLE);
        System.out.println(object[0]);
        mPhotoWall.setVisibility(View.VISIBLE);
        // Keys are array indexes; slots whose file is missing or null decode to null and are not
        // cached, which leaves gaps in the keys.
        for (int i = 0; i < object.length; i++) {
            this.addBitmapToMemoryCache(i, returnPic(object[i]));
            Log.e("A", "添加图片到缓存中");
        }
        System.out.println("缓存大小--" + mMemoryCache.size());
        System.out.println(mMemoryCache.toString());

        adapter = new PhotoWallAdapter(ViewPicture.this, 0, object, mPhotoWall,
                mMemoryCache);
        mPhotoWall.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        mPhotoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent in = new Intent();
                in.setClass(getApplicationContext(), GalleryActivity.class);
                // Only the grid position is passed on.
                in.putExtra("position", arg2);
                startActivity(in);
                Log.e("CCC", "clicked .....");
            }

        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpicture);
        ctx = getApplicationContext();
        container = (LinearLayout) findViewById(R.id.viewpicture_container);
        // Stays hidden until show runs after the delayed load.
        container.setVisibility(View.GONE);
        progress = (RelativeLayout) findViewById(R.id.viepicture_progressRoot);

        /* 启动ViewPictureService页面 */
        Intent intent = new Intent();
        // ViewPictureService finishes itself almost at once; see that class.
        intent.setClass(ctx, ViewPictureService.class);
        startActivity(intent);

        // 获取应用程序最大可用内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // maxMemory is in bytes, and sizeOf also counts bytes, so a 64 MB heap gives an 8 MB
        // cache. A new cache replaces the static one each time this activity is created.
        int cacheSize = maxMemory / 8;
        // 设置图片缓存大小为程序最大可用内存的1/8
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // getByteCount exists from API 12; older versions multiply row bytes by height,
                // e.g. a 1000×800 RGB_565 bitmap is 2000 × 800 = 1,600,000 bytes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    return bitmap.getByteCount();
                }
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        // The intent must carry extras, or getExtras returns null here.
        pici = getIntent().getExtras().getString("pici");
        view = (LinearLayout) findViewById(R.id.viewpicture_index);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.e("CLLICK", "---x");

            }
        });
        view_top = (TextView) findViewById(R.id.viewpic_top);
        view_bottom = (TextView) findViewById(R.id.viewpic_bottom);
        view_top.setOnTouchListener(new TouchLisetener());
        view_bottom.setOnTouchListener(new TouchLisetener());
        appManager = AppManager.getAppManager();
        appManager.addActivity(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.finishActivity(this);
        ctx = null;
        System.gc();
    }

    // The database is closed only while it is open, but the field is cleared either way so the
    // next getDHHinstance call starts fresh.
    private void closeDB(DatabaseHelper helper) {
        if (helper != null) {
            if (helper.getDb().isOpen()) {
                helper.getDb().close();
                helper.close();
            }
            dh = null;
        }
    }

    // Any earlier helper is closed and dropped, so each call returns a new helper on ctx.
    private DatabaseHelper getDHHinstance() {
        if (dh != null) {
            dh.getDb().close();
            if (dh.getDb().isOpen())
                dh.close();
            dh = null;
        }
        dh = new DatabaseHelper(ctx);
        return dh;
    }

    /* 获取图片 */
    private void getPic() {
        // Takes the first row, by pp_id, for this batch within the logged-in merchant and store.
        // The batch value is escaped, and a missing one is written as the SQL literal null.
        String sql = " select pp_billimg,pp_remark from DT_ProductPurchase  where pp_buyno= "
                + (pici == null ? "null" : DatabaseUtils.sqlEscapeString(pici))
                + " and  pp_merchantid= "
                + StepsJuage.loginInfo().getInt("merchantid")
                + "  and pp_storeid= "
                + StepsJuage.loginInfo().getInt("storeid")
                + "   order by pp_id asc limit 1  ";
        System.out.println(sql);

        String pic = "";
        dh = getDHHinstance();
        Cursor cur = dh.Select(sql);
        while (cur.moveToNext()) {
            if (cur.getColumnIndex("pp_billimg") != -1)
                pic = cur.getString(cur.getColumnIndex("pp_billimg"));
            if (cur.getColumnIndex("pp_remark") != -1)
                pic += cur.getString(cur.getColumnIndex("pp_remark"));

        }
        cur.close();

        Log.e("图片", pic);
        // Values of one character or less are ignored and leave object unchanged.
        if (pic != null && pic.trim().length() > 1) {
            String[] picName = pic.split(",");
            for (String name : picName) {
                System.out.println(name);
            }

            // At most object.length names are used; e.g. "a.jpg,b.jpg" fills slots 0 and 1 with
            // "com.veltatia/picture/a.jpg" and "com.veltatia/picture/b.jpg", and later slots keep
            // what they held.
            for (int i = 0; i < picName.length && i < object.length; i++) {

                object[i] = "com.veltatia/picture/" + picName[i];

            }

        } else {
            System.out.println("FFFFFF");

        }

        closeDB(dh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A one-second delay before loading; the timer cancels itself after its single run, and
        // each resume schedules a new load.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
                t.cancel();
            }
        }, 1000);
        System.out.println("AAAAAAAAAAAAAAA");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the grid is swapped for the progress view before the default handling closes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPhotoWall != null)
                mPhotoWall.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            System.gc();
            Runtime.getRuntime().freeMemory();
        }
        return super.onKeyDown(keyCode, event);
    }

    /* 缓存到LRU中去 */
    public void addBitmapToMemoryCache(int key, Bitmap bitmap) {

        // An existing key is never replaced, so reloading in the same instance keeps the first
        // bitmap cached for each index.
        if (bitmap != null && getBitmapFromMemoryCache(key) == null) {
            mMemoryCache.put(key, bitmap);

        }
        Log.e("XXXXXXX", mMemoryCache.toString());
    }

    @SuppressLint("NewApi")
    public static Bitmap getBitmapFromMemoryCache(int key) {
        return mMemoryCache.get(key);
    }

    private class TouchLisetener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.viewpic_top) {
                finish();
            } else if (v.getId() == R.id.viewpic_bottom) {
                finish();
            }
            // Returning false leaves the touch event unconsumed.
            return false;
        }
    }
}

/*
 * Supplies one ImageView per picture path for a Gallery, decoding each file from external storage
 * on demand at reduced size. The start index given at construction only redirects the first
 * getView call; after that, positions map straight onto the path array.
 */
package veltatia.salewell.mobile.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 流程描述：浏览图片-适配器
 * 功能描述：为浏览图片的Actiyity提供对象和自定义的Adapter供其适用
 */
public class GalleryAdapter extends BaseAdapter {

	private String[] object = null;
	private Context ctx = null;
	private int flag = -1;
	private Bitmap bitmap = null;

	public GalleryAdapter(Context context, String[] pic, int flags) {
		this.object = pic;
		this.ctx = context;
		this.flag = flags;
	}

	@Override
	public int getCount() {
		// The path array must be non-null; its length is the number of pictures.
		return object.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.gc();
		Runtime.getRuntime().freeMemory();
		// convertView is not reused, so every call builds and decodes a fresh view.
		ImageView i = new ImageView(ctx);
		System.out.println(""+flag+"x");
		// 首次显示时跳到传入的位置
		if (flag != -1) {
			position = flag;
			// Resetting flag makes the redirect one-shot: with flag 3, the first call shows
			// object[3] whatever position was asked for, and later calls show their own position.
			flag = -1;
		}
		i.setImageBitmap(stringtoBitmap(object[position]));
		i.setScaleType(ImageView.ScaleType.FIT_XY);
		return i;
	}

	// 获得bitmap
	private Bitmap stringtoBitmap(String string) {
		bitmap = null;
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
			Runtime.getRuntime().freeMemory();
		}
		string = Environment.getExternalStorageDirectory().getPath() + "/" +string;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of each dimension, so a 2000x1600 file gives a
		// 500x400 bitmap; an undecodable file gives null and an empty view.
		opts.inSampleSize = 4;
		bitmap = BitmapFactory.decodeFile(string, opts);
		return bitmap;
	}

}

package veltatia.salewell.mobile.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * 流程描述：浏览进货图片-照片墙适配器
 * 功能描述：每格显示缓存中与位置同号的图片，没有缓存的显示默认图片。
 * The bitmaps are put in the cache by ViewPicture before the adapter is built; the cells are
 * squares as wide as the grid's columns.
 */
public class PhotoWallAdapter extends ArrayAdapter<String> {

	private GridView mPhotoWall;
	private LruCache<Integer, Bitmap> mMemoryCache;

	public PhotoWallAdapter(Context context, int textViewResourceId, String[] objects,
			GridView photoWall, LruCache<Integer, Bitmap> memoryCache) {
		super(context, textViewResourceId, objects);
		mPhotoWall = photoWall;
		mMemoryCache = memoryCache;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView photo;
		if (convertView == null) {
			photo = new ImageView(getContext());
			photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			photo = (ImageView) convertView;
		}
		// The grid knows its column width once it has measured, which is before it asks for views.
		photo.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mPhotoWall.getColumnWidth()));
		Bitmap bitmap = mMemoryCache.get(position);
		if (bitmap != null) {
			photo.setImageBitmap(bitmap);
		} else {
			photo.setImageResource(R.drawable.empty_photo);
		}
		return photo;
	}
}

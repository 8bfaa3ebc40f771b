/*
 * Builds Android Intents for common system actions: opening a URL or map location, dialing,
 * texting, e-mailing, sharing media, playing a stream and uninstalling a package. Each method only
 * constructs and returns the Intent; the caller must start it, and nothing here checks that any
 * app can handle it.
 */
package veltatia.salewell.mobile.libs;

import android.content.Intent;
import android.net.Uri;

public class IntentFunction {
	public static Intent webView(String pUrl) {
		Uri uri = Uri.parse(pUrl);
	    return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	public static Intent mapView(String pXY) {
		// pXY must already be a complete URI such as "geo:39.9,116.4"; it is parsed exactly as
		// given.
		Uri uri = Uri.parse(pXY);
	    return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	//拨打电话
	public static Intent callPhone(String pTel) {
		Uri uri = Uri.parse("tel:" + pTel);
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
		// no call permission is needed.
		return new Intent(Intent.ACTION_DIAL, uri);
	}
	
	//发送短信
	public static Intent sendSMS(String pBody) {
		// No recipient is set; the messaging app is picked by MIME type and only the body is
		// prefilled.
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("sms_body", pBody);
		it.setType("vnd.android-dir/mms-sms");
		return it;
	}
	
	public static Intent sendMessage(String pPhone, String pBody) {
		Uri uri = Uri.parse("smsto:" + pPhone);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", pBody);
		return it;
	}
	
	public static Intent senMedia(String pBody) {
		// Attaches a fixed media-store item regardless of input; only the text varies.
		Uri uri = Uri.parse("content://media/external/images/media/23");
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra("sms_body", pBody);
		it.putExtra(Intent.EXTRA_STREAM, uri);
		it.setType("image/png");
		return it;
	}
	
	//发送邮件
	public static Intent sendEmail(String pEmail) {
		Uri uri = Uri.parse("mailto:" + pEmail);
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
	
	public static Intent sendEmail2(String pToEmail, String pBody) {
		Intent it = new Intent(Intent.ACTION_SEND);
		// The recipient goes in as a one-element array, so several addresses written in one string
		// stay a single entry.
		it.putExtra(Intent.EXTRA_EMAIL, new String[] { pToEmail });
		it.putExtra(Intent.EXTRA_TEXT, pBody);
		it.setType("text/plain"); 
		// The chooser lets the user pick a mail app on each call instead of using a default.
		return Intent.createChooser(it, "Choose Email Client");
	}
	
	public static Intent sendEmail3(String pTos, String pCcs, String pSubject, String pBody) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_EMAIL, new String[] { pTos });
		it.putExtra(Intent.EXTRA_CC, new String[] { pCcs });
		it.putExtra(Intent.EXTRA_TEXT, pBody);
		it.putExtra(Intent.EXTRA_SUBJECT, pSubject);
		// message/rfc822 narrows the chooser toward mail clients, unlike text/plain above.
		it.setType("message/rfc822"); 
		return Intent.createChooser(it, "Choose Email Client");
	}
	
	public static Intent sendEemal4(String pTos, String pCcs, String pSubject, String pBody, String pStream, String pType) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_EMAIL, new String[] { pTos });
		it.putExtra(Intent.EXTRA_CC, new String[] { pCcs });
		it.putExtra(Intent.EXTRA_TEXT, pBody);
		it.putExtra(Intent.EXTRA_SUBJECT, pSubject);
		it.putExtra(Intent.EXTRA_STREAM, Uri.parse(pStream));
		it.setType(pType); 
		return Intent.createChooser(it, "Choose Email Client");
	}
	
	//播放多媒体
	public static Intent playMedia(String pStream, String pType) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(pStream);
		it.setDataAndType(uri, pType);
		return it;
	}
	
	//删除应用(卸载)
	public static Intent uninstall(String pPackage) {
		// Yields "package:" followed by the name, e.g. "package:com.example.app".
		Uri packageURI = Uri.fromParts("package", pPackage, null);
		return new Intent(Intent.ACTION_DELETE, packageURI);
	}
}

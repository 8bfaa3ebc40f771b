/*
 * Gathers fixed settings for the mobile client: API endpoints, HTTP timeouts and text encodings,
 * regular expressions for checking user input, placeholder tokens used in stored SQL text, file
 * name prefixes, and the keys under which shared preferences are stored. The regex tokens come in
 * pairs, a literal form and a regex-escaped form, so the same text can be written out and later
 * found again with pattern-based replacement. All members are static final, so the values are
 * compile-time constants.
 */
package veltatia.salewell.mobile.inc;

/**
 * Final and holding only constants, so it is never subclassed or needed as an instance.
 */
public final class Ini {
	//API
	public static final String _API_SERVER_URL			= "http://www.shop-vendor.example/pages/interface/";
	public static final String _API_PAY_CALLBACK_URL	= "http://www.shop-vendor.example/pages/interface/pay.php";
	public static final String _API_SERVER_PAY_URL		= "http://192.168.0.118/~devuser/www.shop-vendor.example/html/pages/interface/pay.php";
	public static final String _API_SERVER_URL2			= "http://192.168.0.118/~devuser/www.shop-vendor.example/html/pages/interface/";
	public static final String _API_SERVER_URL_UPLOAD	= "http://192.168.0.118/~devuser/www.shop-vendor.example/html/pages/interface/upload.php";
	
	public static final String _API_AUTHORCODE_URL		= "http://www.retail-vendor.example/pages/interface/authno/";

	//INIT config
	public static final int _BATTERY_LEVEL				= 10;
	public static final int _HTTP_CONNECT_TIMEOUT 		= 60000;//联接超时
	public static final int _HTTP_SO_TIMEOUT      		= 60000;//接收
	public static final int _HTTP_READ_TIMEOUT 			= 60000;//传输
	public static final String	_ENCODED_API 			= "utf-8";
	public static final String	_ENCODED_APK 			= "utf-8";
	
	//upload config
	public static final int _UPLOAD_MIN_TIME 			= 30;//上传最小时间间隔(分钟)
	
	//upload apk
	public static final String _APK_FILE_NAME			= "Veltatia_Mobile.apk";
	
	//规则
	public static final String _REG_INT	 				= "^[-+]{0,1}[1-9]\\d*$";//int
	/**
	 * A barcode is 6 to 12 digits and nothing else, e.g. "123456" matches and "12345" does not.
	 */
	public static final String _REG_BUY_NO				= "^\\d{6,12}$";//条码
	/**
	 * Integer part is 0 or up to nine digits with no leading zero, then an optional one or two
	 * decimals: "12.5" and "0.99" match, "012" and "1.234" do not.
	 */
	public static final String _REG_PRICE				= "^(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$";//价格
	/**
	 * Accepts 1, 1.0 or 1.00, or 0 followed by one or two decimals, so "0.85" matches while a bare
	 * "0" or "1.5" does not.
	 */
	public static final String _REG_DISCOUNT			= "^(1(\\.0{1,2}){0,1}|0(\\.\\d{1,2}))$";//折扣
	/**
	 * Eleven digits in total: a listed three-digit prefix plus eight more; after 15 any digit
	 * except 4 is allowed.
	 */
	public static final String _REG_MOBILE				= "^((13[0-9])|(15[^4,\\D])|(18[02356789])|(14[57]))\\d{8}$";//手机号
	public static final String _REG_DIGITS				= "^\\d+$";
	public static final String _REG_PERCENT				= "^(100)|([1-9]\\d{0,1})$";
	public static final String _REG_EMAIL				= "^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";//邮箱
	/**
	 * An account name is exactly 11 digits.
	 */
	public static final String _REG_USER				= "^\\d{11}$";//注册
	/**
	 * Matches any text that has a '<' somewhere before a '>', either raw or HTML-escaped as &lt; /
	 * &gt;, including repeated escaping such as &amp;lt;; the description, name and html patterns
	 * below use the same expression.
	 */
	public static final String _REG_PASS				= "(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";//密码
	/**
	 * Case-insensitive, so 1 to 30 letters or digits of either case, with no spaces or symbols.
	 */
	public static final String _REG_PROD_CODE			= "^(?i)[a-z\\d]{1,30}$";//商品编号
	public static final String _REG_PROD_NAME			= "(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";//商品名称
	/**
	 * Each name ending in an extra underscore holds the same token escaped for regex use, e.g.
	 * with String.replaceAll, because {, ^, | and * are regex metacharacters and the literal form
	 * would not match itself.
	 */
	public static final String _SQL_LIMIT_DEP			= "{_LESHOUSQL_}";
	public static final String _SQL_LIMIT_DEP_			= "\\{\\_LESHOUSQL\\_\\}";
	public static final String _SQL_OTHER_DEP			= "{_OTHERBUYNO_}";
	public static final String _SQL_OTHER_DEP_			= "\\{\\_OTHERBUYNO\\_\\}";
	public static final String _SQL_ORDERDATA_DEP		= "{_ORDERDATA_}";
	public static final String _SQL_MD5_DEP				= "#@|^*^|@#";
	public static final String _SQL_MD5_DEP_			= "\\#\\@\\|\\^\\*\\^\\|\\@\\#";
	
	/**
	 * Folder and extension for the SQL text files; the prefixes below start the names of cached
	 * files.
	 */
	public static final String _SQL_FILE_PATH			= "com.veltatia/";
	public static final String _SQL_FILE_TYPE			= ".txt";
	
	public static final String _REG_DESC				= "(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";//描述
	
	public static final String _CACHE_FILE_FIX			= "update_app_cache";
	public static final String _INIT_FILE_FIX			= "veltatia_init_";
	public static final String _DATE_FILE_FIX			= "veltatia_sql_";
	public static final String _PCPP_FILE_FIX			= "veltatia_pcpp_";
	public static final String _Focus_FILE_FIX			= "veltatia_focus_";
	public static final String _LOCAL_CONF_FIX			= "lsale_conf";
	public static final String _DEVICE_INFO_CACHE_		= "_DEVICE_INFO_CACHE_";
	//最近每次联网上传的日期
	public static final String _LATELY_UPLOAD_DATE		= "veltatia.salewell.mobile.lately_upload_date_";
	public static final String _REG_HTML				= "(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";//html
	
	//debug
	public static final String _KEY_SIGN				= "API_SIGN_KEY_PLACEHOLDER";
	/**
	 * Numeric success and failure flags, 1 and 0.
	 */
	public static final int _EXOK						= 1;
	public static final int _EXNO						= 0;
	
	//store warehouse
	public static final int _WAREHOUSE_MAIN				= 1;
	/**
	 * Warehouse type codes 1 to 3: main, selling and return.
	 */
	public static final int _WAREHOUSE_SELL				= 2;
	public static final int _WAREHOUSE_RETURN			= 3;
	
	//是否第一次登录APP
	public static final String _SHARED_FIRST_LOGIN_DAY	= "_SHARED_FIRST_LOGIN_DAY_";
	
	/**
	 * Shared preference key names; values are stored and read under these exact strings.
	 */
	public static final String _SHARED_VELTATIA_EXPIRE_DAY= "_SHARED_VELTATIA_EXPIRE_DAY_";
	
	//盘点单保持类型
	public static final String _SHARED_PP_KEY			= "_SHARED_PP_KEY_";
	public static final String _SHARED_PP_KEY_TODAY		= "_SHARED_PP_KEY_TODAY_";
	
	//打印机设置
	public static final String _SHARED_PRINTER_SETTING	= "_SHARED_PRINTER_SETTING_";
	
	//首次登录进入页面
	public static final String _FIRST_VISIT_SPGUANLI	= "_FIRST_VISIT_SPGUANLI_";//商品管理
	/**
	 * One key for each page, used to record whether that page was visited before.
	 */
	public static final String _FIRST_VISIT_JINHUO		= "_FIRST_VISIT_JINHUO_";	//进货单
	public static final String _FIRST_VISIT_KUCUN		= "_FIRST_VISIT_KUCUN_";	//库存管理 key
}

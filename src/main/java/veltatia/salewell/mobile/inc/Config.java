/*
 * Holds app-wide constants: on/off validity codes for members, points, discounts, companies and
 * stores (0 is not valid, 1 is valid), point-change reasons, order states, payment methods, member
 * levels and names, shift names and commission bit flags. Most are final, but the attribute sizes,
 * page filter codes, free trial days and initial store count are plain static ints, so any code
 * can reassign them at runtime and every later reader sees the new value.
 */
package veltatia.salewell.mobile.inc;

/**
 * Only holds static members, so callers use the values directly through the class name.
 */
public class Config { 
	//版本信息
	public final static int _VERSION_LEVEL = 0;
	
	//URL配置信息
	public final static String _URL_LSALE			= "http://www.shop-vendor.example";
	
	/**
	 * Both values are plain ints, so a stored flag other than 0 or 1 matches neither constant.
	 */
	public final static int _MEMBER_VALID_NO		= 0;
	public final static int _MEMBER_VALID_OK		= 1;
	
	//积分代码
	public final static int _INTEGRAL_VALID_NO		= 0;
	public final static int _INTEGRAL_VALID_OK		= 1;
	
	/**
	 * Reasons a member's points change, 0 through 4, with 0 as the default when none applies.
	 */
	public final static int _INTEGRAL_DEFAULT       = 0;//默认
	public final static int _INTEGRAL_ORDER         = 1;//购物积分
	public final static int _INTEGRAL_DIXIANJIN     = 2;//抵现金
	public final static int _INTEGRAL_DUIHUAN       = 3;//兑换
	public final static int _INTEGRAL_EDIT          = 4;//人工修改会员积分
	
	//product attr count size config
	public static int _ATTR_HOLD_SIZE		= 2;	//产品属性占有数量
	/**
	 * Not final, unlike most fields here, so these limits can be changed while the app runs.
	 */
	public static int _ATTR_MAX_SIZE	 	= 10;	//产品属性组合最多数量
	public static int _ATTR_MIN_SIZE		= 4;	//产品属性组合最少数量
	public static int _ATTR_VAL_SIZE		= 99;	//产品属性子属性值最多进货数量
	
	//draw pcpp page order set
	public static int _PM_FILTER_ALL		= 0;
	/**
	 * Page filter codes, also non-final; 0 selects every entry, 1 and 2 select one of two subsets.
	 */
	public static int _PM_FILTER_UNFIX		= 1;
	public static int _PM_FILTER_FIX		= 2;
	
	//draw pcpp page order store comm release
	public final static int _COMMISSION_QTXS		= 0x01;
	/**
	 * Each flag, together with _COMMISSION_QTXS above it, is a distinct power of two, so several
	 * fit in one int mask, e.g. 0x01 | 0x04 = 5 holds QTXS and KCGL, and (mask & flag) != 0 tests
	 * one.
	 */
	public final static int _COMMISSION_SPJH		= 0x02;
	public final static int _COMMISSION_KCGL		= 0x04;
	public final static int _COMMISSION_MORE		= 0x08;
	public final static int _COMMISSION_REPORT		= 0x10;

	//	用户类型
	public final static int _UserType_COMM			= 0;//普通用户
	//超级管理员密码
	public final static String _PASS_FREE			= "000000";
	//共同使用手机号码
	public final static String _USER_FREE			= "13900000000";
	//免费用户试用天数
	public static int _DAYS_FREE_USER				= 30;

	/**
	 * Pairs with _UserType_COMM (0); these are the only two user type codes defined here.
	 */
	public final static int _USERTYPE_SUPER			= 1;//商家用户
		
	//注册中默认商家多少家门店
	public static int _INIT_STORE_LENGTH	 = 8;
	
	//会员等级名称配置
	public final static String _MEMBER_NAME_COMM	= "普通会员";
	public final static String _MEMBER_NAME_SILVER	= "白银会员";
	public final static String _MEMBER_NAME_GOLD	= "黄金会员";
	
	//会员等级代码
	public final static int _MEMBER_LEFEL_COMM		= 1;
	/**
	 * Levels rise with the code, from 1 up to 3, matching the name constants above in the same
	 * order.
	 */
	public final static int _MEMBER_LEFEL_SILVER	= 2;
	public final static int _MEMBER_LEFEL_GOLD		= 3;
	
	//档期名称配置
	public final static String _SHIFTNO_AM			= "早班";
	public final static String _SHIFTNO_PM			= "晚班";
	
	//导购订单状态
	public final static int _ORDER_STATE_CANCEL		= -1;
	/**
	 * As plain ints, the cancelled (-1) and refunded (-2) states sort below the initial 0, and
	 * success (200) sorts above every other state.
	 */
	public final static int _ORDER_STATE_REFUND		= -2;//已退货
	public final static int _ORDER_STATE_INIT		= 0;
	public final static int _ORDER_STATE_PAUSE		= 1;
	public final static int _ORDER_STATE_PAY		= 3;
	public final static int _ORDER_STATE_SUCCESS	= 200;
	
	//导购订单支付方式
	public final static int _ORDER_PAY_CASH			= 0;
	/**
	 * Payment method codes run from 0 to 4, the last one covering an order paid several ways.
	 */
	public final static int _ORDER_PAY_ONLINE		= 1;
	public final static int _ORDER_PAY_LESHUA		= 2;
	public final static int _ORDER_PAY_BANKCARD		= 3;//银行卡
	public final static int _ORDER_PAY_MANY			= 4;
	
	//yeahka
	public final static String _YEAHKA_KEY_SIGN		= "YEAHKA_SIGN_KEY_PLACEHOLDER";
	/**
	 * App type ids 1 to 3 for the payment service that the key above belongs to.
	 */
	public final static int _YEAHKA_ID_APP_TENPAY	= 1;//快捷支付
	public final static int _YEAHKA_ID_APP_MOBILE	= 2;//移动支付
	public final static int _YEAHKA_ID_APP_GAME		= 3;//游戏类
	

	public final static int _CHEAP_VALID_NO			= 0;
	public final static int _CHEAP_VALID_OK			= 1;
	

	/**
	 * Same 0/1 validity scheme as the member, points and discount flags.
	 */
	public final static int _COMPANY_VALID_NO		= 0;
	public final static int _COMPANY_VALID_OK		= 1;
	
	
	public final static int _STORE_VALID_NO		= 0;
	public final static int _STORE_VALID_OK		= 1;
	
}

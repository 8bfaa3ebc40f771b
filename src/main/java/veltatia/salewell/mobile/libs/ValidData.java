/*
 * Static checks on user input strings, each returning a Boolean. Most are regular-expression
 * format checks for digits, integers, codes, order numbers, prices, discounts, percentages, phone
 * numbers and email. Others reject markup-like text or certain quote and wildcard characters.
 * Several checks build on others: validPositiveInt and validNegativeInt call validInt,
 * validMerchantid calls validDigits, and validIllegalChar calls validIndectChar.
 */
package veltatia.salewell.mobile.libs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 业务数据校验 主要功能：校验
 * 
 */
public class ValidData {

	/**
	 * 验证字符串是否是数字
	 * **/
	public static Boolean validDigits(String pDigits) {
		if (pDigits == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("^\\d+$");
		Matcher matcher = pattern.matcher(pDigits);
		if (matcher.matches()) {
			return pDigits.length() > 0;
		}
		return false;
	}

	/**
	 * 验证字符串是否是整型
	 * **/
	public static Boolean validInt(String pId) {
		// The optional sign and the non-zero first digit reject "0" and "007" but accept "+5" and
		// "-12".
		Pattern pattern = Pattern.compile("^[-+]{0,1}[1-9]\\d*$");
		Matcher matcher = pattern.matcher(pId);
		if (!matcher.matches()) {
			return false;
		}
		return pId.length() > 0;
	}

	/**
	 * 验证字符串是否是正整型
	 * **/
	public static Boolean validPositiveInt(String pId) {
		if (!validInt(pId)) {
			return false;
		}

		// validInt allows a sign only at the start, so a '-' can only sit at index 0 here.
		if (pId.indexOf("-") == 0) {
			return false;
		}
		return pId.length() > 0;
	}

	/**
	 * 验证字符串是否是负整型
	 * **/
	public static Boolean validNegativeInt(String pId) {
		if (!validInt(pId)) {
			return false;
		}

		if (pId.indexOf("-") == -1) {
			return false;
		}
		return pId.length() > 0;
	}

	/**
	 * 验证字符串为商品代码的字符原则: 1到30位英文字母或数字
	 */
	public static Boolean validProductCode(String pCode) {
		Pattern pattern = Pattern.compile("^(?i)[a-z\\d]{1,30}$");
		Matcher matcher = pattern.matcher(pCode);
		if (!matcher.matches()) {
			return false;
		}
		return pCode.length() > 0;
	}

	/**
	 * 验证交易单号
	 * **/
	public static Boolean validBuyNo(String pBuyno) {
		Pattern pattern = Pattern.compile("^\\d{6,12}$");
		Matcher matcher = pattern.matcher(pBuyno);
		if (!matcher.matches()) {
			return false;
		}
		return pBuyno.length() > 0;
	}

	/**
	 * 验证价格是否为浮点,整数部分最多9位,最多两位小数
	 * **/
	public static Boolean validPrice(String pPrice) {
		// Allows up to nine integer digits with no leading zero unless the whole part is exactly
		// 0, plus one or two decimals; "0.5" and "123456789.99" pass, while "01" and "1.234" fail.
		Pattern pattern = Pattern.compile("^(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$");
		Matcher matcher = pattern.matcher(pPrice);
		if (!matcher.matches()) {
			return false;
		}
		return pPrice.length() > 0;
	}

	/**
	 * 验证折扣是否为浮点,0.01到1,含0.01和1
	 * **/
	public static Boolean validDiscount(String pPrice) {
		Pattern pattern = Pattern.compile("^(1(\\.0{1,2}){0,1}|0(\\.\\d{1,2}))$");
		Matcher matcher = pattern.matcher(pPrice);
		if (!matcher.matches()) {
			return false;
		}
		if (pPrice.length() > 0) {
			// The pattern lets "0.0" and "0.00" through, so this numeric check is what excludes
			// zero.
			if (Double.valueOf(pPrice) <= 0) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 验证输入的百分比，1~100
	 * **/
	public static Boolean validPercent(String pPercent) {
		// Under matches() each alternative must cover the whole string, which gives 100 or 1 to
		// 99; "0" and "101" fail.
		Pattern pattern = Pattern.compile("^(100)|([1-9]\\d{0,1})$");
		Matcher matcher = pattern.matcher(pPercent);
		if (!matcher.matches()) {
			return false;
		}
		return pPercent.length() > 0;
	}

	/**
	 * 验证字符串为商品名称的字符原则,防注入
	 */
	public static Boolean validProductName(String pProdName) {
		// Fails when a "<" is later followed by ">", counting escaped forms such as "&lt;" or
		// "&amp;gt;", in any letter case.
		Pattern pattern = Pattern.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");
		Matcher matcher = pattern.matcher(pProdName);
		if (matcher.matches()) {
			return false;
		}
		// An empty name does not match the markup pattern, so this length check is what rejects
		// it.
		return pProdName.length() > 0;
	}

	/**
	 * 验证字符串为商品的描述的字符原则,防注入
	 */
	public static Boolean validDescription(String pDesc) {
		Pattern pattern = Pattern.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");
		Matcher matcher = pattern.matcher(pDesc);
		if (matcher.matches()) {
			return false;
		}
		return pDesc.length() > 0;
	}

	/**
	 * 验证字符串为用户名的字符原则
	 */
	public static Boolean validUser(String pUser) {
		if (pUser == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("^\\d{11}$");
		Matcher matcher = pattern.matcher(pUser);
		if (matcher.matches()) {
			return pUser.length() > 0;
		}
		return false;
	}

	/**
	 * 验证字符串为密码的字符原则,防注入
	 */
	public static Boolean validPass(String pPass) {
		if (pPass == null) {
			return false;
		}
		Pattern pattern = Pattern
				.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");
		Matcher matcher = pattern.matcher(pPass);
		// The test is inverted compared with the other checks: a password passes when it does not
		// match the markup pattern and is not empty.
		if (!matcher.matches()) {
			return pPass.length() > 0;
		}
		return false;
	}

	/**
	 * 验证商户ID, 必须是数字
	 */
	public static Boolean validMerchantid(String pMerchantid) {
		if (pMerchantid == null) {
			return false;
		}
		if (validDigits(pMerchantid)) {
			return pMerchantid.length() > 0;
		} else {
			return false;
		}
	}

	/**
	 * 检验email地址是否合法
	 */
	public static Boolean validEmail(String pEmail) {
		if (pEmail == null) {
			return false;
		}

		Pattern pattern = Pattern.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$");
		Matcher matcher = pattern.matcher(pEmail);
		if (matcher.matches()) {
			return pEmail.length() > 0;
		}
		return false;
	}

	/**
	 * 验证字符串为手机号码的字符原则
	 */
	public static Boolean validMobile(String pMobile) {
		if (pMobile == null) {
			return false;
		}

		// Accepts eleven digits: a prefix of 13x, 15x with x other than 4, 18 followed by 0, 2, 3,
		// 5, 6, 7, 8 or 9, or 145/147, and then eight more digits.
		Pattern pattern = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[02356789])|(14[57]))\\d{8}$");

		Matcher matcher = pattern.matcher(pMobile);
		if (matcher.matches()) {
			return pMobile.length() > 0;
		}
		return false;
	}

	/**
	 * 验证字符串不含注入字符
	 */
	public static Boolean validIndectChar(String pText) {
		String str = "\",),',*,%";

		// Splitting on commas gives the five rejected characters: double quote, closing
		// parenthesis, apostrophe, asterisk and percent; the comma itself is not among them.
		String inject[] = str.split(",");

		for (int i = 0; i < inject.length; i++) {
			if (pText.indexOf(inject[i]) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 验证字符串为名称类,防注入
	 */
	public static Boolean validIllegalChar(String pText) {
		if (!validIndectChar(pText)) {
			return false;
		}

		Pattern pattern = Pattern
				.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");

		Matcher matcher = pattern.matcher(pText);
		if (matcher.matches()) {
			return false;
		}
		// Unlike the other checks there is no length test here, so an empty string passes.
		return true;
	}
}

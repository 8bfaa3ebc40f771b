package veltatia.salewell.mobile.libs;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的浮点数运算
 * Each double goes through its decimal string, so 0.1 is the decimal 0.1 and not its binary
 * approximation.
 */
public class DoubleMethod {
	
	/**
	 * 加法
	 */
	public static double add(double v1, double v2) {
		return decimal(v1).add(decimal(v2)).doubleValue();
	}
	
	/**
	 * 减法
	 */
	public static double sub(double v1, double v2) {
		return decimal(v1).subtract(decimal(v2)).doubleValue();
	}
	
	/**
	 * 乘法
	 */
	public static double mul(double v1, double v2) {
		return decimal(v1).multiply(decimal(v2)).doubleValue();
	}
	
	/**
	 * 四舍五入
	 * @param v      数值
	 * @param scale  保留小数位数, 如 8.4915 -> 8.49, 8.495 -> 8.50
	 * @return double
	 */
	public static double round(double v, int scale) {
		return decimal(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
	
	private static BigDecimal decimal(double v) {
		return new BigDecimal(Double.toString(v));
	}
}

/*
 * Reads purchase records joined to their product details from a local SQLite database and returns
 * each matching row as a merged ContentValues map. Every public query first checks
 * UserAuth.validLogin(), then builds the same inner join on product code and limits rows to the
 * logged-in user's merchant and store. Each query then adds its own filters, such as product name
 * or code, fix-price flag, or a neighbouring id, plus optional grouping and ordering, and runs
 * SQLiteDatabase.query. Every query hands its cursor to cursorToList, which builds the result, and
 * closes the cursor only after that conversion has consumed it.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

/**
 * Stateless holder of static query helpers; all state comes from the SQLiteDatabase passed in and
 * from the login info held by UserAuth.
 */
public class ProductPurchaseJoinProductDetail {
	
	/**
	 * Purchase-side table; its columns carry the pp_ prefix and are always qualified with this
	 * name because both joined tables are in scope.
	 */
	private static final String _TABLE1 = "DT_ProductPurchase";
	/**
	 * Detail-side table, joined on pd_prodcode = pp_prodcode; its columns carry the pd_ prefix.
	 */
	private static final String _TABLE2 = "DT_ProductDetail";
	
	/**
	 * Returns every purchase row with its product detail for the current merchant and store,
	 * ungrouped and in no specified order; the list is empty when no valid login exists or nothing
	 * matches.
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		// The empty list created above is returned as is, so callers always get a non-null list
		// and never a cursor.
		if (!UserAuth.validLogin()) return data;
		
		// The login Bundle supplies merchantid and storeid; Bundle.getInt yields 0 when a key is
		// absent.
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		// An inner join drops purchases whose product code has no detail row and details with no
		// purchase.
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				
		};
		
		// The two placeholders are bound in order from selectionArgs, so the merchant id must stay
		// first and the store id second.
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?";
		// The ints are turned into strings because query binds all arguments as text.
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		
		String groupBy = null;
		
		String having = null;
		
		String orderBy = null;
		
		// The query helper assembles SELECT, FROM, WHERE, GROUP BY, HAVING and ORDER BY from these
		// pieces; null pieces are left out.
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		// The cursor is read to the end here, so it must stay open until this call returns.
		data = cursorToList(c);
		
		// Closing after conversion releases the cursor; the returned list does not depend on it.
		c.close();
		
		return data;
		
	}
	
	/**
	 * Gives one row per product code among the store's purchases, with only ids, name, code and
	 * unit, for building a product filter list.
	 */
	public static List<ContentValues> queryFilter(SQLiteDatabase db){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",	
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?";
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		
		// Grouping collapses all purchases of a product into one row; SQLite takes the bare pp_id
		// and pd_ columns from an arbitrary row of each group.
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}
	
	/**
	 * Looks up purchases of the store whose product name or product code equals the given text,
	 * one row per product code.
	 */
	public static List<ContentValues> queryProduct(SQLiteDatabase db, String product){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		// The parentheses keep the OR inside the merchant and store conditions; without them a
		// name match from any merchant or store would pass.
		selection += " and (" + _TABLE2 + ".pd_prodname = ? or " + _TABLE2 + ".pd_prodcode = ?)";
		// The same text is bound to both the name and the code placeholder; string concatenation
		// turns a null product into the text "null".
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + product, "" + product};
		
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}
	
	/**
	 * Returns every purchase of the store whose pp_fixprice is not equal to 1, ungrouped.
	 */
	public static List<ContentValues> queryUnfixProduct(SQLiteDatabase db){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		// The flag is compared with the bound text "1"; rows where pp_fixprice is NULL also fall
		// out, because a comparison with NULL is never true.
		selection += " and " + _TABLE1 + ".pp_fixprice != ?";
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "1"};
		
		String groupBy = null;
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}
	
	/**
	 * Same not-fixed condition as queryUnfixProduct, reduced to one short row per product code for
	 * a filter list.
	 */
	public static List<ContentValues> queryUnfixFilter(SQLiteDatabase db){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",	
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",	
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?";
		
		selection += " and " + _TABLE1 + ".pp_fixprice != ?";
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "1"};
		
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}
	
	/**
	 * Counterpart of queryUnfixFilter that keeps only purchases with pp_fixprice equal to 1, one
	 * row per product code.
	 */
	public static List<ContentValues> queryFixFilter(SQLiteDatabase db){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",	
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",	
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?";
		
		selection += " and " + _TABLE1 + ".pp_fixprice = ?";
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "1"};
		
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}
	
	/**
	 * Fetches the single purchase with the given pp_id in the current store, with its product
	 * detail and description; the list has at most one row when pp_id is unique.
	 */
	public static List<ContentValues> queryProductByPPID(SQLiteDatabase db, int pp_id, int fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				_TABLE2 + ".pd_describe",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		// pp_id is the third placeholder, so it is bound last in selectionArgs after merchant and
		// store.
		selection += " and " + _TABLE1 + ".pp_id = ?";
		
		// fixprice < 0 means no filter on the fix-price flag
		if (fixprice >= 0) {
			// fixprice is an int, so only a numeric literal enters the SQL text; for example
			// fixprice 0 appends "pp_fixprice = 0" and fixprice -1 appends nothing.
			selection += " and " + _TABLE1 + ".pp_fixprice = " + fixprice;
		}
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pp_id};
		
		String groupBy = null;
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}	
	
	/**
	 * Fetches the product with the given pd_id together with one of its purchases in the current
	 * store, adding image and memo columns to the detail fields.
	 */
	public static List<ContentValues> queryProductByPDID(SQLiteDatabase db, int pd_id, int fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				_TABLE2 + ".pd_describe",
				_TABLE2 + ".pd_prodimg",
				_TABLE2 + ".pd_memo",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		selection += " and " + _TABLE2 + ".pd_id = ?";
		
		// Same optional flag filter as the pp_id lookups: a value of 0 or more is written inline,
		// a negative value adds no condition.
		if (fixprice >= 0) {
			selection += " and " + _TABLE1 + ".pp_fixprice = " + fixprice;
		}
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pd_id};
		
		// Grouping by product code yields one row per product even when it has many purchases.
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		// The descending add-time order is applied to the grouped output rows; pp_addtime is not
		// among the selected columns.
		String orderBy = _TABLE1 + ".pp_addtime DESC";
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}	
	
	/**
	 * Steps backward: returns the purchase with the largest pp_id below the given one, e.g. with
	 * pp_ids 3, 7 and 12 in the store, pp_id 10 gives 7 and pp_id 3 gives an empty list.
	 */
	public static List<ContentValues> queryPrevProductByPPID(SQLiteDatabase db, int pp_id, int fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				_TABLE2 + ".pd_describe",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		// Only the comparison changes from the by-id lookup; the optional flag filter below keeps
		// stepping within fixed or not-fixed purchases.
		selection += " and " + _TABLE1 + ".pp_id < ?";
		
		if (fixprice >= 0) {
			selection += " and " + _TABLE1 + ".pp_fixprice = " + fixprice;
		}
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pp_id};
		
		String groupBy = null;
		
		String having = null;
		
		// The limit is carried inside the order text, which is placed after ORDER BY, so the query
		// returns at most the first row of the descending order.
		String orderBy = _TABLE1 + ".pp_id DESC limit 1";
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}		
	
	/**
	 * Steps backward by product: returns the product with the largest pd_id below the given one
	 * that has at least one matching purchase, e.g. pd_ids 2, 4 and 9 with input 5 give 4.
	 */
	public static List<ContentValues> queryPrevProductByPDID(SQLiteDatabase db, int pd_id, int fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				_TABLE2 + ".pd_describe",
				_TABLE2 + ".pd_prodimg",
				_TABLE2 + ".pd_memo",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		// Comparing pd_id, not pp_id, moves between products rather than between purchases.
		selection += " and " + _TABLE2 + ".pd_id < ?";
		
		if (fixprice >= 0) {
			selection += " and " + _TABLE1 + ".pp_fixprice = " + fixprice;
		}
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pd_id};
		
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		// Sorting the grouped products by pd_id descending and keeping one row picks the nearest
		// lower product id.
		String orderBy = _TABLE2 + ".pd_id DESC limit 1";
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}			
	
	/**
	 * Steps forward: returns the purchase with the smallest pp_id above the given one, e.g. pp_ids
	 * 3, 7 and 12 with input 7 give 12, and input 12 gives an empty list.
	 */
	public static List<ContentValues> queryNextProductByPPID(SQLiteDatabase db, int pp_id, int fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				_TABLE2 + ".pd_describe",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_id > ?";
		
		if (fixprice >= 0) {
			selection += " and " + _TABLE1 + ".pp_fixprice = " + fixprice;
		}
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pp_id};
		
		String groupBy = null;
		
		String having = null;
		
		// Ascending order with limit 1 picks the nearest higher pp_id.
		String orderBy = _TABLE1 + ".pp_id ASC limit 1";
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}		
	
	
	/**
	 * Steps forward by product: returns the product with the smallest pd_id above the given one
	 * that has a matching purchase, with image and memo columns.
	 */
	public static List<ContentValues> queryNextProductByPDID(SQLiteDatabase db, int pd_id, int fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pp_prodcode = " + _TABLE2 + ".pd_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pp_id",
				_TABLE1 + ".pp_operuser",
				_TABLE1 + ".pp_buyno",
				_TABLE1 + ".pp_buyprice",
				_TABLE1 + ".pp_buyamount",
				_TABLE1 + ".pp_fixprice",
				_TABLE1 + ".pp_fixtime",
				_TABLE1 + ".pp_buydate",
				
				_TABLE2 + ".pd_id",
				_TABLE2 + ".pd_prodname", 
				_TABLE2 + ".pd_prodcode", 				
				_TABLE2 + ".pd_unit",
				_TABLE2 + ".pd_sellprice",
				_TABLE2 + ".pd_discount",
				_TABLE2 + ".pd_describe",
				_TABLE2 + ".pd_prodimg",
				_TABLE2 + ".pd_memo",
				
		};
		
		String selection = _TABLE1 + ".pp_merchantid = ?"; 
		
		selection += " and " + _TABLE1 + ".pp_storeid = ?"; 
		
		// Strictly greater, so the current product itself is never returned.
		selection += " and " + _TABLE2 + ".pd_id > ?";
		
		if (fixprice >= 0) {
			selection += " and " + _TABLE1 + ".pp_fixprice = " + fixprice;
		}
		String[] selectionArgs = new String[]{"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pd_id};
		
		String groupBy = _TABLE2 + ".pd_prodcode";
		
		String having = null;
		
		// One grouped row per product, sorted upward by pd_id, and only the first kept, giving the
		// next product id.
		String orderBy = _TABLE2 + ".pd_id ASC limit 1";
		
		Cursor c = db.query(table, columns, selection,  selectionArgs,  groupBy,  having,  orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
		
	}	
	
	
	//===========================================================================================
	public static List<ContentValues> cursorToList(Cursor cursor){
		
		// Converts a cursor into a list of merged maps; a null cursor gives an empty list, and the
		// cursor is left open for the caller to close.
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if (cursor != null) {
			
			// moveToNext starts before the first row, so every row is visited once and an empty
			// cursor ends the loop at once.
			while (cursor.moveToNext()) {
				
				// The purchase and detail helpers each read their own fields from the same cursor
				// row.
				ContentValues cv1 = ProductPurchase.getContentValues(cursor);//获取商品进货信息
				
				ContentValues cv2 = ProductDetail.getContentValues(cursor);//获取商品信息
				
				// A row is kept only if both helpers produced at least one value; otherwise it is
				// skipped, so the list can be shorter than the cursor.
				if (cv1.size() > 0 && cv2.size() > 0) {								
					
					// Detail values are copied into the purchase map, so a key present in both
					// would take the detail value.
					cv1.putAll(cv2);
					
					data.add(cv1);					
				}			
			}
		}
		// List order follows the cursor order, so the ORDER BY of each query carries through to
		// callers.
		return data;
	}
}

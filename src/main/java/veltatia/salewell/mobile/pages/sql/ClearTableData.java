/*
 * Empties the local tables listed in clear by calling each table class's delete in turn, once a
 * login is confirmed; nothing runs when no user is logged in.
 */
package veltatia.salewell.mobile.pages.sql;

import android.database.sqlite.SQLiteDatabase;

import veltatia.salewell.mobile.inc.UserAuth;

public class ClearTableData {

	public static void clear(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return;
		}
		// The deletes are not wrapped in a transaction, so if one throws, the tables before it are
		// already empty and those after it are untouched.
		CompanyInfo.delete(db);
		MerchantStore.delete(db);
		MerchantUser.delete(db);
		CheapType.delete(db);
		SupplierDetail.delete(db);
		ProductType.delete(db);
		ProductPurchase.delete(db);
		ProductDetail.delete(db);
		Warehouse.delete(db);
		ReserveAllocation.delete(db);
		ReserveAdjust.delete(db);
		ProductSellOrder.delete(db);
		ProductSellOrderDetail.delete(db);
		AdvanceSales.delete(db);
		Shift.delete(db);
		MerchantMember.delete(db);
		IntegralWater.delete(db);
		MemberDiscount.delete(db);
		ProductInventory.delete(db);
		ProductInventoryDetail.delete(db);
		AuthorizationCode.delete(db);
		FeedBacks.delete(db);
		PictureInfo.delete(db);
        BarcodeRule.delete(db);
        BarcodeSetting.delete(db);
        Barcodes.delete(db);
    }
}

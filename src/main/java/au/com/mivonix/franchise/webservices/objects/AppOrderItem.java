/*
 * Holds one order line: the item id, name, price and quantity, plus an optional size, extras and
 * removed ingredients. It also carries notes, coupon discount fields and a loyalty-redemption
 * flag. Gson fills and writes it by field name, and it is used in AppOrder's Items array.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppOrderItem {

	/**
	 * DiscountPercent and CouponID stay 0 when no coupon is set or the key is absent.
	 */
	private float DiscountPercent;
	private int CouponID;
	private int Id;
	private String ItemName;
	private float ItemPrice;
	private int ItemQty;
	/**
	 * An int rather than a boolean, so it holds whatever number the JSON sends.
	 */
	private int ItemIsDefault;
	private AppSize ItemSize;
	/**
	 * OptionalExtras and RemovableIngredients are null, not empty, when never set.
	 */
	private AppOptionalExtra[] OptionalExtras;
	private AppRemovableIngredient[] RemovableIngredients;
	private String OrderNotes;
	/**
	 * Starts false under the no-arg constructor Gson uses, so it is only true when set or sent as
	 * true.
	 */
	private boolean RedeemLoyalty = false;

	public float getDiscountPercent() {
		return DiscountPercent;
	}

	public void setDiscountPercent(float discountPercent) {
		DiscountPercent = discountPercent;
	}

	public int getCouponID() {
		return CouponID;
	}

	public void setCouponID(int couponID) {
		CouponID = couponID;
	}

	public boolean isRedeemLoyalty() {
		return RedeemLoyalty;
	}

	public void setRedeemLoyalty(boolean redeemLoyalty) {
		RedeemLoyalty = redeemLoyalty;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getItemName() {
		return ItemName;
	}

	public void setItemName(String itemName) {
		ItemName = itemName;
	}

	public float getItemPrice() {
		return ItemPrice;
	}

	public void setItemPrice(float itemPrice) {
		ItemPrice = itemPrice;
	}

	public int getItemQty() {
		return ItemQty;
	}

	public void setItemQty(int itemQty) {
		ItemQty = itemQty;
	}

	public int getItemIsDefault() {
		return ItemIsDefault;
	}

	public void setItemIsDefault(int itemIsDefault) {
		ItemIsDefault = itemIsDefault;
	}

	public AppSize getItemSize() {
		return ItemSize;
	}

	public void setItemSize(AppSize itemSize) {
		ItemSize = itemSize;
	}

	public AppOptionalExtra[] getOptionalExtras() {
		return OptionalExtras;
	}

	public void setOptionalExtras(AppOptionalExtra[] optionalExtras) {
		OptionalExtras = optionalExtras;
	}

	public AppRemovableIngredient[] getRemovableIngredients() {
		return RemovableIngredients;
	}

	public void setRemovableIngredients(
			AppRemovableIngredient[] removableIngredients) {
		RemovableIngredients = removableIngredients;
	}

	public String getOrderNotes() {
		return OrderNotes;
	}

	public void setOrderNotes(String orderNotes) {
		OrderNotes = orderNotes;
	}

}

/*
 * Holds one product of a store as a mutable bean: identity, text, image addresses, prepare time,
 * online flag, sizes, optional extras, removable ingredients, order notes, a make-it-free flag, a
 * loyalty group and discount fields. Most members read or write one field as-is. copy builds a
 * separate product in two steps. It first passes each scalar through its setter, then rebuilds
 * each array element through the copy method of AppSize, AppOptionalExtra or
 * AppRemovableIngredient.
 */
package au.com.mivonix.franchise.webservices.objects;

public final class AppProduct {

	/**
	 * Exposed as getType and setType rather than under its own name, and carried over by copy like
	 * the other text fields.
	 */
	private String __type;

	private int Id;
	private int StoreId;
	private String Name;
	private String Description;
	private String MainImageUrl;
	private String ThumbnailUrl;
	private int AveragePrepareTime;
	private boolean IsOnline;
	private AppSize[] Sizes;
	private AppOptionalExtra[] OptionalExtras;
	private AppRemovableIngredient[] RemovableIngredients;
	private String OrderNotes;
	
	/**
	 * Starts false on a new product; copy carries the original's value across.
	 */
	private boolean makeItFree = false;
	public boolean isMakeItFree() {
		return makeItFree;
	}

	public void setMakeItFree(boolean makeItFree) {
		this.makeItFree = makeItFree;
	}

	private int LoyaltyGroupId;

	private boolean HasDiscountCoupon;
	/**
	 * Stored and returned unchanged; no range is checked anywhere here.
	 */
	private float DiscountLevel;

	public float getDiscountLevel() {
		return DiscountLevel;
	}

	public void setDiscountLevel(float discountLevel) {
		DiscountLevel = discountLevel;
	}

	public boolean isHasDiscountCoupon() {
		return HasDiscountCoupon;
	}

	public void setHasDiscountCoupon(boolean hasDiscountCoupon) {
		HasDiscountCoupon = hasDiscountCoupon;
	}

	/**
	 * Builds a new product whose sizes, optional extras and removable ingredients are new arrays
	 * of per-element copies, so changing them on the copy leaves the original alone. The sizes
	 * must be non-null, or this throws NullPointerException. An empty array, or null extras or
	 * removables, gives an empty copy. LoyaltyGroupId, HasDiscountCoupon and DiscountLevel are copied too.
	 */
	public static final AppProduct copy(AppProduct original) {
		AppProduct copy = new AppProduct();
		copy.setType(original.getType());
		copy.setId(original.getId());
		copy.setStoreId(original.getStoreId());
		copy.setName(original.getName());
		copy.setDescription(original.getDescription());
		copy.setMainImageUrl(original.getMainImageUrl());
		copy.setThumbnailUrl(original.getThumbnailUrl());
		copy.setAveragePrepareTime(original.getAveragePrepareTime());
		copy.setIsOnline(original.isIsOnline());
		copy.setOrderNotes(original.getOrderNotes());
		copy.setMakeItFree(original.isMakeItFree());		
		copy.setLoyaltyGroupId(original.getLoyaltyGroupId());
		copy.setHasDiscountCoupon(original.isHasDiscountCoupon());
		copy.setDiscountLevel(original.getDiscountLevel());
		
		// Each element goes through AppSize.copy, which calls getters on it, so a null element
		// inside the array throws NullPointerException as well.
		AppSize[] sizes = new AppSize[original.getSizes().length];
		for (int i = 0; i < original.getSizes().length; i++) {
			sizes[i] = AppSize.copy(original.getSizes()[i]);
		}
		copy.setSizes(sizes);
		
		// A product without extras or removables (a null array) gets an empty one in its copy.
		AppOptionalExtra[] extras = new AppOptionalExtra[original.getOptionalExtras() == null ? 0 : original.getOptionalExtras().length];
		for (int i = 0; i < extras.length; i++) {
			extras[i] = AppOptionalExtra.copy(original.getOptionalExtras()[i]);
		}
		copy.setOptionalExtras(extras);
		
		// AppRemovableIngredient.copy keeps only Id, Name, ProductId and Removed, so MultiSelect,
		// GroupID, GroupName and SortOrder come back as 0 or null in the copied ingredients.
		AppRemovableIngredient[] removables = new AppRemovableIngredient[original.getRemovableIngredients() == null ? 0 : original.getRemovableIngredients().length];
		for (int i = 0; i < removables.length; i++) {
			removables[i] = AppRemovableIngredient.copy(original.getRemovableIngredients()[i]);
		}
		copy.setRemovableIngredients(removables);
		
		return copy;
	}
	
	public String getType() {
		return __type;
	}

	public void setType(String type) {
		this.__type = type;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getStoreId() {
		return StoreId;
	}

	public void setStoreId(int storeId) {
		StoreId = storeId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getMainImageUrl() {
		return MainImageUrl;
	}

	public void setMainImageUrl(String mainImageUrl) {
		MainImageUrl = mainImageUrl;
	}

	public String getThumbnailUrl() {
		return ThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		ThumbnailUrl = thumbnailUrl;
	}

	public int getAveragePrepareTime() {
		return AveragePrepareTime;
	}

	public void setAveragePrepareTime(int averagePrepareTime) {
		AveragePrepareTime = averagePrepareTime;
	}

	public boolean isIsOnline() {
		return IsOnline;
	}

	public void setIsOnline(boolean isOnline) {
		IsOnline = isOnline;
	}

	/**
	 * Returns the stored array itself, so writing to its elements changes this product; call copy
	 * for a separate one.
	 */
	public AppSize[] getSizes() {
		return Sizes;
	}

	/**
	 * Keeps the caller's array reference, so later changes the caller makes to that array show up
	 * here.
	 */
	public void setSizes(AppSize[] sizes) {
		Sizes = sizes;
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

	public void setRemovableIngredients(AppRemovableIngredient[] removableIngredients) {
		RemovableIngredients = removableIngredients;
	}
	
	public void setOrderNotes(String orderNotes) {
		this.OrderNotes = orderNotes;
	}

	public String getOrderNotes() {
		return OrderNotes;
	}

	public int getLoyaltyGroupId() {
		return LoyaltyGroupId;
	}

	public void setLoyaltyGroupId(int loyaltyGroupId) {
		LoyaltyGroupId = loyaltyGroupId;
	}

}

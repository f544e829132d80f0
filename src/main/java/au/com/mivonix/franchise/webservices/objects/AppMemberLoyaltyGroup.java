/*
 * Holds one loyalty group for a member: ids, the user guid, the title and image URL, and four
 * point counts. Gson fills it from JSON by matching field names. Any missing int key leaves its
 * field at 0.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppMemberLoyaltyGroup {
	int Id;
	int FranchiseId;
	int StoreId;
	String UserGuid;
	String GroupTitle;
	String GroupImageUrl;
	int PointsRequiredToRedeem;
	int PointsEarnedPerItemPurchased;
	int PointsGivenAtStartOfCard;
	int PointsAvailableToRedeem;
	/**
	 * Unlike the other fields, this one is public, lower-case and has no accessors, so Gson reads
	 * it from a "redemptionsAvailable" key and other code sets it directly.
	 */
	public int redemptionsAvailable;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getFranchiseId() {
		return FranchiseId;
	}

	public void setFranchiseId(int franchiseId) {
		FranchiseId = franchiseId;
	}

	public int getStoreId() {
		return StoreId;
	}

	public void setStoreId(int storeId) {
		StoreId = storeId;
	}

	public String getUserGuid() {
		return UserGuid;
	}

	public void setUserGuid(String userGuid) {
		UserGuid = userGuid;
	}

	public String getGroupTitle() {
		return GroupTitle;
	}

	public void setGroupTitle(String groupTitle) {
		GroupTitle = groupTitle;
	}

	public String getGroupImageUrl() {
		return GroupImageUrl;
	}

	public void setGroupImageUrl(String groupImageUrl) {
		GroupImageUrl = groupImageUrl;
	}

	public int getPointsRequiredToRedeem() {
		return PointsRequiredToRedeem;
	}

	public void setPointsRequiredToRedeem(int pointsRequiredToRedeem) {
		PointsRequiredToRedeem = pointsRequiredToRedeem;
	}

	public int getPointsEarnedPerItemPurchased() {
		return PointsEarnedPerItemPurchased;
	}

	public void setPointsEarnedPerItemPurchased(int pointsEarnedPerItemPurchased) {
		PointsEarnedPerItemPurchased = pointsEarnedPerItemPurchased;
	}

	public int getPointsGivenAtStartOfCard() {
		return PointsGivenAtStartOfCard;
	}

	public void setPointsGivenAtStartOfCard(int pointsGivenAtStartOfCard) {
		PointsGivenAtStartOfCard = pointsGivenAtStartOfCard;
	}

	public int getPointsAvailableToRedeem() {
		return PointsAvailableToRedeem;
	}

	public void setPointsAvailableToRedeem(int pointsAvailableToRedeem) {
		PointsAvailableToRedeem = pointsAvailableToRedeem;
	}
}

package au.com.mivonix.franchise.webservices.objects;

/**
 * One kind of store, such as "Cafe". Title matches the StoreType of the stores of that kind, and
 * ImageUrl may be null.
 */
public class AppStoreType {

	/**
	 * Title is compared with each store's StoreType, so its spelling must match exactly.
	 */
	private String Title;
	private String ImageUrl;

	public AppStoreType() {

	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.ImageUrl = imageUrl;
	}

}

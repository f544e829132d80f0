package au.com.mivonix.franchise.webservices.objects;

/**
 * One menu category of a store, with the number of products in it and an image. The store page
 * also builds its own "Specials" and "Previous Orders" rows from this class.
 */
public class AppProductCategory {

	/**
	 * Field names must match the reply's keys for Gson to fill them.
	 */
	private String Title;
	/**
	 * 0 when the reply has no TotalProducts key.
	 */
	private int TotalProducts;
	private String ImageUrl;

	public AppProductCategory() {

	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public int getTotalProducts() {
		return TotalProducts;
	}

	public void setTotalProducts(int totalProducts) {
		this.TotalProducts = totalProducts;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.ImageUrl = imageUrl;
	}

}

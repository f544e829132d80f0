package au.com.mivonix.franchise.webservices.objects;

/**
 * One FAQ category: its Id, its Title and the questions in it. Field names match the JSON keys.
 */
public class AppFaqCategory {

	/**
	 * Renaming a field changes the key Gson reads, and that value then stays at its default.
	 */
	private int Id;
	private String Title;
	/**
	 * Null when the reply has no Items key.
	 */
	private AppFaqItem[] Items;

	public AppFaqCategory() {

	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public AppFaqItem[] getItems() {
		return Items;
	}

	public void setItems(AppFaqItem[] items) {
		this.Items = items;
	}

}

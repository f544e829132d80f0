/*
 * Holds store search results: a count of online stores, an array of stores and an int array of
 * offline stores, each passed through its getter and setter unchanged. Nothing checks that the
 * count matches the length of either array.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppStoreResult {

	private int TotalOnlineStores;
	private AppStore[] Stores;
	private int[] OfflineStores;

	public int getTotalOnlineStores() {
		return TotalOnlineStores;
	}

	public void setTotalOnlineStores(int totalOnlineStores) {
		this.TotalOnlineStores = totalOnlineStores;
	}

	public AppStore[] getStores() {
		return Stores;
	}

	public void setStores(AppStore[] stores) {
		this.Stores = stores;
	}

	public int[] getOfflineStores() {
		return OfflineStores;
	}

	public void setOfflineStores(int[] offlineStores) {
		this.OfflineStores = offlineStores;
	}
	
}

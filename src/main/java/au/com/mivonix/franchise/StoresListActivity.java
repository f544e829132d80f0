package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StoresListActivity extends NoQMenu
{
    private static final String TAG = "StoresListActivity";

    ListView lstImages;
    StoreEntriesListAdapter listAdapter;

    Typeface generalFont;

    NoQ noq;

    String category = null;

    protected static final String EXTRA_ALPHA_SORT = "SortByAlphabet";
    protected static final String EXTRA_POST_CODE = "postcode";
    boolean alphabeticalList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	this.generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_stores_list);

	this.noq = (NoQ) getApplication();

	Button myBackButton = (Button) findViewById(R.id.back);
	myBackButton.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View arg0)
	    {
		finish();
	    }

	});

	// set title
	TextView title = (TextView) findViewById(R.id.viewDescription);
	title.setText("Stores Search");

	lstImages = (ListView) findViewById(R.id.listView1);

	View headerView = LayoutInflater.from(lstImages.getContext()).inflate(R.layout.list_header, null);
	TextView headerText = (TextView) headerView.findViewById(R.id.headerText);
	headerText.setTypeface(generalFont);
	headerText.setText("List of stores");
	lstImages.addHeaderView(headerView);

	this.listAdapter = new StoreEntriesListAdapter(this);
	lstImages.setAdapter(listAdapter);
	lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	    {
		Intent intent = getIntent();
		intent.putExtra("storeId", (int) id);

		if (intent.hasExtra("specialsNum"))
		{
		    intent.putExtra("specialsNum", getIntent().getIntExtra("specialsNum", 0));
		    intent.setClass(StoresListActivity.this, ProductActivity.class);
		    intent.putExtra("categoryName", "Specials");
		}
		else if (intent.getStringExtra("categoryName") != null && intent.getStringExtra("categoryName").equals("Catering"))
		{
		    intent.setClass(StoresListActivity.this, StoreProductsActivity.class);
		}
		else if(intent.getBooleanExtra("rewardsWorkFlow", false))
		{
		    intent.setClass(StoresListActivity.this, RewardsActivity.class);
		}
		else
		{
		    intent.setClass(StoresListActivity.this, StoreProductCategoriesActivity.class);
		}
		startActivity(intent);
	    }
	});

	View emptyView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
	((ViewGroup) (lstImages.getParent())).addView(emptyView);
	lstImages.setEmptyView(emptyView);

	// do we have to find the stores nearby, or just sort the stores we
	// already have...
	if (getIntent().hasExtra("category"))
	{
	    category = getIntent().getStringExtra("category");
	    Log.d(TAG, "Find stores by category called");
	    if (noq.getStores().size() == 0)
	    {
		Log.d(TAG, "Stores loading now..");
		noq.getStores(this);
	    }
	    else
	    {
		getStoresByCategory();
	    }
	}
	else
	{
	    // is the list alphabetical?
	    if (getIntent().getBooleanExtra(EXTRA_ALPHA_SORT, false))
	    {
		this.alphabeticalList = true;
		headerText.setText("Alphabetical list of stores");
	    }
	    else
	    {
		this.alphabeticalList = false;
		// do we have to search the stores for a postcode?
		int postCode = getIntent().getIntExtra(EXTRA_POST_CODE, 0);
		if (postCode > 0)
		{
		    headerText.setText("Close to - " + postCode);
		}
		else
		    // just locate stores via myLocation
		    headerText.setText("Close to you");
	    }

	    // do we need to show the header?
	    if (!getIntent().getBooleanExtra("ShowHeader", true))
	    {
		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.action_bar);
		actionBar.setVisibility(View.GONE);
	    }
	    if (noq.getStores().size() == 0)
	    {
		noq.getStores(this);
	    }
	    else
	    {
		sortStores();
	    }
	}
    }

    private void getStoresByCategory()
    {
	ArrayList<AppStore> storesByCategory = new ArrayList<AppStore>();
	for (AppStore store : noq.getStores())
	{
	    if (store.getStoreType().equals(category))
	    {
		storesByCategory.add(store);
	    }
	}
	listAdapter.setStoresByAlphabet(storesByCategory);
	listAdapter.notifyDataSetChanged();
    }

    private void sortStores()
    {
	if (this.alphabeticalList)
	{
	    listAdapter.setStoresByAlphabet(noq.getStores());
	}
	else
	{
	    listAdapter.setStoresByLocation(noq.getStores());
	}
	listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackgroundTaskCompleted(int requestId, Object anyobject)
    {
	// update the noQ object with the new stores
	AppStore[] storeResult = (AppStore[]) anyobject;

	ArrayList<AppStore> uniqueStoreResult = new ArrayList<AppStore>(0);

	for (int i = 0; i < storeResult.length; i++)
	{
	    boolean isStoreDuplicate = false;
	    for (int j = 0; j < uniqueStoreResult.size(); j++)
	    {
		if (storeResult[i].getId() == uniqueStoreResult.get(j).getId())
		{
		    isStoreDuplicate = true;
		}
	    }
	    if (isStoreDuplicate == false)
	    {
		uniqueStoreResult.add(storeResult[i]);
	    }
	}

	noq.setStores(uniqueStoreResult);

	if (category == null)
	{
	    sortStores();
	}
	else
	{
	    // get stores by category now
	    getStoresByCategory();
	}
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	Log.i(TAG, "Resuming");
	if (noq.getStores().size() == 0)
	{
	    Log.d(TAG, "Activity resumed. Stores size is zero. Loading stores");
	    noq.getStores(this);
	}
	else
	{
	    Log.d(TAG, "Activity resumed. Refreshing listview.");
	    listAdapter.notifyDataSetChanged();
	}
    }

    class StoreEntriesListAdapter extends BaseAdapter
    {
	Context ctx;

	ImageLoader imageLoader;

	ArrayList<AppStore> stores = new ArrayList<AppStore>();

	private boolean[] separatorAtIndex;

	StoreEntriesListAdapter(Context ctx)
	{
	    this.ctx = ctx;
	    imageLoader = noq.getImageLoader();
	}

	public void setStoresByAlphabet(ArrayList<AppStore> stores)
	{
	    Collections.sort(stores, new Comparator<AppStore>()
	    {
		@Override
		public int compare(AppStore store1, AppStore store2)
		{
		    return store1.getName().compareTo(store2.getName());
		}
	    });

	    this.stores = stores;

	    assignSeparatorPositions(this.stores);
	}

	private void assignSeparatorPositions(ArrayList<AppStore> stores)
	{
	    separatorAtIndex = new boolean[stores.size()];
	    char currentChar = '\u0000';
	    for (int i = 0; i < stores.size(); i++)
	    {
		separatorAtIndex[i] = (stores.get(i).getName().charAt(0) != currentChar);
		currentChar = stores.get(i).getName().charAt(0);
	    }
	}

	public void setStoresByLocation(ArrayList<AppStore> stores)
	{
	    Collections.sort(stores, new Comparator<AppStore>()
	    {
		@Override
		public int compare(AppStore store1, AppStore store2)
		{
		    float store1Distance = noq.getMyLocation().distanceTo(store1.getLocation());
		    float store2Distance = noq.getMyLocation().distanceTo(store2.getLocation());

		    return Float.compare(store1Distance, store2Distance);
		}
	    });

	    this.stores = stores;
	}

	@Override
	public int getCount()
	{
	    return stores.size();
	}

	@Override
	public AppStore getItem(int i)
	{
	    return stores.get(i);
	}

	@Override
	public long getItemId(int i)
	{
	    return stores.get(i).getId();
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup)
	{
	    AppStore entry = getItem(position);
	    ViewHolder vh;
	    if (view == null)
	    {
		view = LayoutInflater.from(this.ctx).inflate(R.layout.list_item_stores, null);
		vh = new ViewHolder();
		vh.imageView = (ImageView) view.findViewById(R.id.ic_store);
		vh.txtTitle = (TextView) view.findViewById(R.id.title);
		vh.txtTitle.setTypeface(generalFont);
		vh.txtTitle.setPaintFlags(vh.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		vh.txtAddress = (TextView) view.findViewById(R.id.address);
		vh.txtAddress.setTypeface(generalFont);
		vh.txtAddress.setVisibility(View.VISIBLE);
		vh.txtAddress.setPaintFlags(vh.txtAddress.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		vh.txtCity = (TextView) view.findViewById(R.id.city);
		vh.txtCity.setTypeface(generalFont);
		vh.txtCity.setPaintFlags(vh.txtCity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		vh.txtDistance = (TextView) view.findViewById(R.id.distance);
		vh.txtDistance.setTypeface(generalFont);
		vh.txtDistance.setPaintFlags(vh.txtDistance.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		vh.sectionHeader = (TextView) view.findViewById(R.id.separator);
		view.setTag(vh);
	    }
	    else
	    {
		vh = (ViewHolder) view.getTag();
	    }

	    String name = entry.getName();
	    vh.txtTitle.setText(name);
	    vh.txtTitle.setSelected(true);

	    vh.txtAddress.setText(entry.getAddress());
	    vh.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());

	    vh.txtDistance.setText(String.format("%.1f", noq.getMyLocation().distanceTo(entry.getLocation()) / 1000.0F) + "km");

	    if (alphabeticalList)
	    {
		if (separatorAtIndex[position])
		{
		    vh.sectionHeader.setText(name.charAt(0) + "");
		    vh.sectionHeader.setVisibility(View.VISIBLE);
		}
		else
		{
		    vh.sectionHeader.setVisibility(View.GONE);
		}
	    }
	    URL finalURL = null;
	    try
	    {
		finalURL = new URL(entry.getLogoListingUrl());
		String url = finalURL.toString();

		Log.i("URLEncode", url);

		if (url != null)
		{
		    imageLoader.DisplayImage(url, StoresListActivity.this, vh.imageView);

		}
	    }
	    catch (MalformedURLException e1)
	    {
		e1.printStackTrace();
	    }

	    return view;
	}
    }

    // Views are kept as tags to save memory consuming calls to view.findViewById
    private static class ViewHolder
    {
	ImageView imageView;
	TextView txtTitle;
	TextView txtAddress;
	TextView txtCity;
	TextView txtDistance;
	TextView sectionHeader;
    }
}

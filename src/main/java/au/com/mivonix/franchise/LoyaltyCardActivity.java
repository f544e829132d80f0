/*
 * Shows the logged-in member's loyalty cards for the configured franchise as swipeable pages. If
 * nobody is logged in, onCreate opens the login screen instead, and onActivityResult makes the
 * same request once login returns OK; otherwise onCreate itself asks the
 * GetMemberLoyaltyForFranchise service for the member's loyalty records. The reply reaches
 * onBackgroundTaskCompleted, which stores the first record on the member held by the application
 * object. It then builds one card page per loyalty group and points the shared REDEEM/ORDER button
 * at whichever page is selected. Choosing a card or that button opens the products screen directly
 * when there is exactly one store, or the store list otherwise.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyalty;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyCardActivity extends NoQMenu {

	private static final String TAG = "LoyaltyCardActivity";
	/**
	 * Used both as the request code of the service task and for the login activity's result.
	 */
	private static final int REQUEST_CODE_GET_MEMBER_LOYALTY_FOR_FRANCHISE = 1;
	/**
	 * Application object holding the login state, the authenticated member, the store list, the
	 * location and the image loader; it is set in onCreate before any other method here reads it.
	 */
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loyalty_cards);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((TextView) findViewById(R.id.viewDescription)).setText("Loyalty");

		noq = (NoQ) getApplication();

		// Each parameter value is wrapped in literal double quotes, so a franchise id of 7 would
		// be sent as "7".
		if (noq.isLoggedIn()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail()
					+ "\""));
			params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin()
					+ "\""));
			params.add(new BasicNameValuePair("franchiseId", "\"" + AppConfig.FRANCHISE_ID + "\""));

			// The reply arrives asynchronously in onBackgroundTaskCompleted, typed as an
			// AppMemberLoyalty array.
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_MEMBER_LOYALTY_FOR_FRANCHISE).execute(
					"GetMemberLoyaltyForFranchise", params, AppMemberLoyalty[].class);
		} else {
			// Without a login the fetch is deferred, and the login screen's result comes back to
			// onActivityResult.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_GET_MEMBER_LOYALTY_FOR_FRANCHISE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, including backing out of login, opens NoQActivity and closes
		// this screen, since the cards need a member.
		if (resultCode == android.app.Activity.RESULT_OK) {
			// Builds the same quoted parameters as onCreate, reading the member from noq, so login
			// must have stored the authenticated response before returning OK.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail()
					+ "\""));
			params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin()
					+ "\""));
			params.add(new BasicNameValuePair("franchiseId", "\"" + AppConfig.FRANCHISE_ID + "\""));

			new AsyncJsonGetTask(this, REQUEST_CODE_GET_MEMBER_LOYALTY_FOR_FRANCHISE).execute(
					"GetMemberLoyaltyForFranchise", params, AppMemberLoyalty[].class);
		} else {
			Intent intent = new Intent(this, NoQActivity.class);
			this.startActivity(intent);
			finish();
		}
	}

	/**
	 * Reads the loyalty record that onBackgroundTaskCompleted stores on the member and opens
	 * QRCodeActivity with its QR code URL.
	 */
	public void onQrCodeClicked(View v) {
		AppMemberLoyalty loyalty = noq.getAuthenticateUserResponse().getMember().getAppMemberLoyalty();
		// A member with no loyalty has no code to show.
		if (loyalty != null) {
			startActivity(new Intent(this, QRCodeActivity.class).putExtra(EXTRA_QR_CODE, loyalty.getQRCodeUrl()));
		}
	}

	/**
	 * Handles the loyalty reply whatever the requestCode; only the first record is used, and its
	 * groups become the pager's pages.
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		final AppMemberLoyalty[] loyalty = (AppMemberLoyalty[]) anyobject;
		// An empty reply builds no pages, hiding the REDEEM/ORDER button and showing the
		// no-loyalty image instead.
		if (loyalty.length > 0) {
			noq.getAuthenticateUserResponse().getMember().setAppMemberLoyalty(loyalty[0]);

			ViewPager mPager = (ViewPager) findViewById(R.id.pager);

			CirclePageIndicator mPagerIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
			mPagerIndicator.setFillColor(getResources().getColor(R.color.primary_color));
			mPagerIndicator.setStrokeColor(getResources().getColor(R.color.primary_color));
			mPagerIndicator.setPadding(0, 1, 0, 0);

			// Keeps up to four pages on each side of the current one alive, so their cards and
			// tick rows are not rebuilt while swiping between nearby cards.
			mPager.setOffscreenPageLimit(4);

			final LoyaltyCardPagerAdapter mAdapter = new LoyaltyCardPagerAdapter(loyalty[0].getGroups());
			mPager.setAdapter(mAdapter);

			final Button loyaltyOrderRedeem = (Button) findViewById(R.id.loyalty_redeem_order);

			// The page listener is set on the indicator, which is attached to the pager, so page
			// changes reach onPageSelected through it.
			mPagerIndicator.setViewPager(mPager);
			mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					final AppMemberLoyaltyGroup group = loyalty[0].getGroups()[position];

					loyaltyOrderRedeem.setBackgroundResource(R.drawable.btn_std);

					// Integer division gives the whole rewards earned: 11 points with 5 required
					// gives 2, so the button reads REDEEM, while 4 with 5 gives 0, so it reads
					// ORDER.
					if ((group.getPointsAvailableToRedeem() / group.getPointsRequiredToRedeem()) > 0) {
						loyaltyOrderRedeem.setText("REDEEM");

					} else {
						loyaltyOrderRedeem.setText("ORDER");

					}

					// A fresh listener replaces the previous one on every page change, so the
					// button acts on the group currently shown and its position.
					loyaltyOrderRedeem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							// With exactly one store the store list is skipped and that store's id
							// goes straight to the products screen.
							if (noq.getStores().size() == 1) {

								int theStoreID = noq.getStores().get(0).getId();

								Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyProductsActivity.class);
								intent.putExtra("storeId", theStoreID);
								intent.putExtra("loyaltyId", group.getId());
								intent.putExtra("loyaltyIndex", position);
								group.redemptionsAvailable = group.getPointsAvailableToRedeem()
										/ group.getPointsRequiredToRedeem();
								LoyaltyCardActivity.this.startActivity(intent);

							} else {
								Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyListActivity.class);
								intent.putExtra("loyaltyId", group.getId());
								intent.putExtra("loyaltyIndex", position);
								// Stores the whole number of rewards on the group before opening
								// the store list, as for the one store above, e.g. 11 available
								// with 5 required stores 2.
								group.redemptionsAvailable = group.getPointsAvailableToRedeem()
										/ group.getPointsRequiredToRedeem();
								LoyaltyCardActivity.this.startActivity(intent);

							}
						}
					});
				}
			});

			// Setting the adapter does not call onPageSelected for the first page, so it is called
			// here by hand to give the button a label and action before any swipe.
			mPagerIndicator.onPageSelected(0);
		} else {
			Button orderOrRedeem = (Button) findViewById(R.id.loyalty_redeem_order);
			orderOrRedeem.setVisibility(View.INVISIBLE); // List is empty, we want to hide
											// the button
			ImageView noLoyaltyImage = (ImageView) findViewById(R.id.no_loyalty_available);
			noLoyaltyImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds each card view afresh in instantiateItem and removes it in destroyItem; the view
	 * itself is the page key, since isViewFromObject compares by identity.
	 */
	private class LoyaltyCardPagerAdapter extends PagerAdapter {

		private final AppMemberLoyaltyGroup[] groups;

		public LoyaltyCardPagerAdapter(AppMemberLoyaltyGroup[] groups) {
			this.groups = groups;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View card = getLayoutInflater().inflate(R.layout.card_loyalty, null);

			TextView cardTitle = (TextView) card.findViewById(R.id.text_card_title);
			TextView cardRedemptions = (TextView) card.findViewById(R.id.text_card_redemptions);
			ImageView cardImage = (ImageView) card.findViewById(R.id.image_card_product);
			TextView cardMessage = (TextView) card.findViewById(R.id.text_card_message);
			LinearLayout cardTickLayout = (LinearLayout) card.findViewById(R.id.layout_card_ticks);

			final AppMemberLoyaltyGroup group = groups[position];

			cardTitle.setText(group.getGroupTitle());
			cardTitle.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
			noq.getImageLoader().DisplayImage(group.getGroupImageUrl(), LoyaltyCardActivity.this, cardImage);
			ImageLoader.getInstance().displayImage(group.getGroupImageUrl(), cardImage);

			// The reward count and badge are shown only when at least one whole reward has been
			// earned.
			if ((group.getPointsAvailableToRedeem() / group.getPointsRequiredToRedeem()) > 0) {
				cardRedemptions.setText((group.getPointsAvailableToRedeem() / group.getPointsRequiredToRedeem())
						+ "");
				cardRedemptions.setVisibility(View.VISIBLE);
				card.findViewById(R.id.image_card_badge).setVisibility(View.VISIBLE);
			}
			cardMessage.setText("Buy any " + group.getPointsRequiredToRedeem() + " and get one FREE");

			// points collected towards the next free item
			int ticks = group.getPointsAvailableToRedeem() % group.getPointsRequiredToRedeem();

			int imageSize = Util.dpToPixels(LoyaltyCardActivity.this, 25);
			// Draws one tick per required point, the first few filled: with 5 required and 12
			// points, ticks is 2, so two filled ticks are followed by three empty ones.
			for (int i = 0; i < group.getPointsRequiredToRedeem(); i++) {
				if (ticks > 0) {
					ImageView tickOn = new ImageView(LoyaltyCardActivity.this);
					tickOn.setImageResource(R.drawable.btn_bg_tick);
					tickOn.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
					tickOn.setPadding(5, 5, 5, 5);
					cardTickLayout.addView(tickOn);
					ticks--;
				} else {
					ImageView tickOff = new ImageView(LoyaltyCardActivity.this);
					tickOff.setImageResource(R.drawable.btn_bg_untick);
					tickOff.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
					tickOff.setPadding(5, 5, 5, 5);
					cardTickLayout.addView(tickOff);
				}
			}

			// The card is added to the container here and removed in destroyItem, which is what
			// ViewPager expects of an adapter that returns the view as its key.
			container.addView(card);

			card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The products screen offers a free item only while the group has rewards
					// counted, as the REDEEM button does.
					group.redemptionsAvailable = group.getPointsAvailableToRedeem()
							/ group.getPointsRequiredToRedeem();

					// Routes to the products screen or the store list by store count, in the same
					// way as the REDEEM/ORDER button.
					if (noq.getStores().size() == 1) {

						int theStoreID = noq.getStores().get(0).getId();

						Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyProductsActivity.class);
						intent.putExtra("storeId", theStoreID);
						intent.putExtra("loyaltyId", group.getId());
						intent.putExtra("loyaltyIndex", position);
						LoyaltyCardActivity.this.startActivity(intent);

					} else {
						Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyListActivity.class);
						intent.putExtra("loyaltyId", group.getId());
						intent.putExtra("loyaltyIndex", position);
						LoyaltyCardActivity.this.startActivity(intent);

					}
				}
			});

			return card;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return groups.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}
}

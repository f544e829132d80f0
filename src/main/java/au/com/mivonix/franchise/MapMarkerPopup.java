/*
 * Shows a popup centred on a point over a map view and, when tapped, reports the tap to an
 * optional listener before closing. Each show call runs preShow, installs the tap handler,
 * measures the content and places the window.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;

import au.com.mivonix.aromacafe.R;

public class MapMarkerPopup extends PopupWindows {
   
   public interface OnPopupClickListener {
      public void onPopupClick();
   }
   
   private OnPopupClickListener mPopupClickListener;
   
   public MapMarkerPopup(Context context) {
      super(context);
   }
   
   public void show(View mapView, Point point) {
     
      preShow();
      
      mRootView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            
            // The popup closes after a tap whether or not a listener is set.
            if (mPopupClickListener != null) {
               mPopupClickListener.onPopupClick();
            }
            
            dismiss();
         }
      });
      
      int screenHeight  = mWindowManager.getDefaultDisplay().getHeight(); 
      // The gap between screen height and map height is added to y, e.g. a screen of 800 and a map
      // of 700 shift the popup down by 100.
      int yAdjustment = screenHeight - mapView.getHeight();
      
      mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
      
      // Halving the measured width and height puts the popup's centre on the point, e.g. width
      // 200 at x 300 gives left edge 200; the window itself only wraps its content.
      mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      int xPosition = point.x - mRootView.getMeasuredWidth() / 2;
      int yPosition = point.y - mRootView.getMeasuredHeight() / 2;
      
      mWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, xPosition, yPosition + yAdjustment);
   }
   
   public void setOnPopupClickListener(OnPopupClickListener listener) {
      mPopupClickListener = listener;
   }
   
   @Override
   public void dismiss() {
      mWindow.dismiss();
   }
}

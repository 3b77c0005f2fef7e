/*
 * Hosts a map screen inside a frame by embedding another activity's window view. If a map activity
 * is already held in LocalMemory, its decor view is reused and re-initialised with this intent's
 * extras. Otherwise a new MapShowActivity is started under the id "mapview". Back and the left
 * button both finish the activity and detach the view, and onDestroy detaches it if still attached
 * and pauses the held map activity.
 */
package com.syrolia.chengchebao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivityGroup;

public class MapContainerActivity extends BaseActivityGroup {
	private FrameLayout container;
	private View mapV;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_show);
		container = (FrameLayout) findViewById(R.id.mMapview);
		
		((TextView)findViewById(R.id.NavigationTitle)).setText(getString(R.string.map));
		((Button)findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button)findViewById(R.id.NavigationLeftButton)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				// Detaching matters because a view can have only one parent; a reused map view
				// could not be added to the next container otherwise.
				container.removeView(mapV);
			}
		});
		((Button)findViewById(R.id.NavigationRightButton)).setText("我的位置");
		((Button)findViewById(R.id.NavigationRightButton)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				LocalMemory.getInstance().getMapAct().myposition();
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		if(LocalMemory.getInstance().getMapAct() != null){
			// The held activity is prepared in order: hide its navigation, resume it, then
			// initialise it with the new extras.
			mapV = LocalMemory.getInstance().getMapAct().getWindow().getDecorView();
			LocalMemory.getInstance().getMapAct().hideNavigation();
			LocalMemory.getInstance().getMapAct().resume();
			LocalMemory.getInstance().getMapAct().init(bundle);
		}else{
			final Intent iMapShow = new Intent(this,MapShowActivity.class);
			iMapShow.putExtras(bundle);
			mapV = getLocalActivityManager()
				.startActivity("mapview", iMapShow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		}
		container.addView(mapV);
    }
	
	@Override
	public void onBackPressed() {
		finish();
		container.removeView(mapV);
	}
	
	@Override
	protected void onDestroy() {
		// Skips removal when the view was already detached by back or the left button.
		if(container.getChildCount() > 0){
			if(mapV != null){
				container.removeView(mapV);
			}
		}
		LocalMemory.getInstance().getMapAct().pause();
		super.onDestroy();
	}
}

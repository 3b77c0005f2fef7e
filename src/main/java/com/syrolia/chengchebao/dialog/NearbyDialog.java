/*
 * Dialog listing nearby stations above a footer view and passing taps to an OnNearbyItemClick
 * listener. The list constructor builds the adapter from the given stations, and onCreate attaches
 * the footer and adapter to the list view. A row tap dismisses the dialog and passes the matching
 * Station; a footer tap asks the listener for more. The getters expose the list view, adapter and
 * footer so a caller can update them after creation.
 */
package com.syrolia.chengchebao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.util.Utils;

import java.util.List;

public class NearbyDialog extends Dialog implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{

    
    private LinearLayout mMoreView;
    private ListView listView;
    private BaseListAdapter<Station> nearbyAdapter;
    private List<Station> stationItems;
    protected OnNearbyItemClick mOnClickListener;
    private Context context;

    /**
     * The three standard constructors leave stationItems and nearbyAdapter unset; only the list
     * constructor fills them.
     */
    public NearbyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    public NearbyDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public NearbyDialog(Context context)
    {
        super(context);
    }
    /**
     * Keeps a reference to the given list, not a copy, and the row callback reads from it by
     * position.
     */
    public NearbyDialog(Context ctx, List<Station> stationItems)
    {
        this(ctx, R.style.NotitleDialog);
        this.stationItems=stationItems;
        context = ctx;
        
        nearbyAdapter = new BaseListAdapter<Station>(this.stationItems, new BaseListAdapter.ListAdapterCallback()
        {

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                Station n = NearbyDialog.this.stationItems.get(position);
                // Inflates a fresh nearby_item row on every call without reusing convertView, then
                // fills in line, direction, station and distance, the last with 米 appended.
                View view = getLayoutInflater().inflate(R.layout.nearby_item, null);
                ((TextView)view.findViewById(R.id.line)).setText(Utils.toSimpleLineName(n.getLine()));
                ((TextView)view.findViewById(R.id.direction)).setText(Utils.getDirectionFromFullLineName(n.getLine()));
                ((TextView)view.findViewById(R.id.station)).setText(n.getStation());
                ((TextView)view.findViewById(R.id.distance)).setText(n.getDistance()+"米");
                return view;
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_dialog);
        listView = (ListView) findViewById(R.id.nearby_list);
        mMoreView = (LinearLayout) getLayoutInflater().inflate(R.layout.pull_to_refresh_bottom, null);
        mMoreView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // A footer tap is ignored until setOnListClickListener has been called.
                if(mOnClickListener!=null)
                {
                mOnClickListener.onMoreClick();
                }
            }
        });
        // The footer is added before setAdapter, the order that older Android ListView versions
        // require.
        listView.addFooterView(mMoreView);
        listView.setAdapter(nearbyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                NearbyDialog.this.dismiss();
                // No header view is added, so position indexes stationItems directly; the dialog
                // is dismissed before the listener runs.
                mOnClickListener.onListItemClick(NearbyDialog.this,stationItems.get(position));
            }
        });

    }

    /**
     * Empty; the list view gets its own anonymous click listener in onCreate rather than this
     * dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
    

    
    /*** List Item Click callback **/
    public interface OnNearbyItemClick {
        void onListItemClick(NearbyDialog dialog, Station station);
        void onMoreClick();
    }
    
    /**
     * Can be called before or after show, since both click handlers read the field at click time.
     */
    public void setOnListClickListener(OnNearbyItemClick l) {
        this.mOnClickListener = l;
    }
    
    /**
     * Null until onCreate has run, and the same holds for the footer that getmMoreView returns.
     */
    public ListView getListView()
    {
        return listView;
    }

    public BaseListAdapter<Station> getNearbyAdapter()
    {
        return nearbyAdapter;
    }
    
    public LinearLayout getmMoreView()
    {
        return mMoreView;
    }
}

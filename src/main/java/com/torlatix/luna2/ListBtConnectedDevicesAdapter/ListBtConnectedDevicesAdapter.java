/*
 * Shows each paired Bluetooth device as a row with its name, address and a checkbox, and lets the
 * user pick one device to remember. A row is checked when its address equals the one stored under
 * MAC_KEY in the MY_PREF preferences, the same entry BTController.connect reads to choose the
 * device to dial. Ticking a box unchecks every row inflated so far, checks this one and stores its
 * address, so only one row stays checked.
 */
package com.torlatix.luna2.ListBtConnectedDevicesAdapter;

import static com.torlatix.luna2.ListBtConnectedDevicesAdapter.StoredPairedDevice.MAC_KEY;
import static com.torlatix.luna2.ListBtConnectedDevicesAdapter.StoredPairedDevice.MY_PREF;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.torlatix.luna2.R;

import java.util.ArrayList;
import java.util.List;

public class ListBtConnectedDevicesAdapter extends ArrayAdapter<ListDevices> {
    /**
     * Gets the holder of each newly inflated row view; recycled views reuse theirs, so the list
     * only grows, and a click walks it to uncheck the other rows.
     */
    private List<ViewHolder> listViewHolders;
    private List<ListDevices> recievedListDevices;
    private SharedPreferences preferences;
    private Context context;

    public ListBtConnectedDevicesAdapter(Context context, int resource, List<ListDevices> listDevices) {
        super(context, resource, listDevices);
        this.recievedListDevices = listDevices;
        this.listViewHolders = new ArrayList<ViewHolder>();
        this.context = context;
        preferences = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_bt_device, parent, false);
            viewHolder.tvBtName = view.findViewById(R.id.tvBtName);
            viewHolder.tvBtAddress = view.findViewById(R.id.tvBtAddress);
            viewHolder.cbBtDeviceSelected = view.findViewById(R.id.cbBtDeviceSelected);
            view.setTag(viewHolder);
            listViewHolders.add(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        ActivityCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT");
        // Each bind refills the row from the device at this position, since a recycled view may
        // still show another device.
        viewHolder.tvBtName.setText(recievedListDevices.get(position).getBtDevice().getName());
        viewHolder.tvBtAddress.setText(recievedListDevices.get(position).getBtDevice().getAddress());

        // обработка чекбоксов
        if(preferences.getString(MAC_KEY, "default").equals(recievedListDevices.get(position).getBtDevice().getAddress())){
            viewHolder.cbBtDeviceSelected.setChecked(true);
        } else {
            // Also reached when nothing is stored, since the fallback "default" matches no device
            // address; both branches set the state because a recycled checkbox keeps its previous
            // one.
            viewHolder.cbBtDeviceSelected.setChecked(false);
        }

        // A new listener is set on every bind, so the captured position is that of the device
        // shown now, not the one the view was first made for.
        viewHolder.cbBtDeviceSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(ViewHolder holder : listViewHolders){
                    holder.cbBtDeviceSelected.setChecked(false);
                }
                viewHolder.cbBtDeviceSelected.setChecked(true);
                savePreferences(position);
            }
        });

        return view;
    }

    /**
     * apply() writes in the background; the next connect() reads the address from the same
     * preferences file.
     */
    private void savePreferences(int position) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MAC_KEY, recievedListDevices.get(position).getBtDevice().getAddress());
        editor.apply();
    }

    class ViewHolder {
        TextView tvBtName;
        TextView tvBtAddress;
        CheckBox cbBtDeviceSelected;
    }
}

/*
 * Binds a list of Wifi entries, each a HashMap holding a "key" string with SSID and MAC together
 * and "logon"/"logoff" booleans, to rows with a label and two check boxes. Clicking a check box
 * writes that flag for the row's key through WifiDbDataSource and puts it back into the row's map,
 * so a rebound row shows the new state. A long click on the label opens SettingsWifiDetailActivity
 * with the key as the "ssidAndMac" extra. The two boolean arrays are indexed by list position.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SettingsWifiListAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, Object>> arraylist;
    private Activity context;

    /**
     * One slot per list position, set when the matching check box is clicked.
     */
    private boolean[] itemLogonChecked;
    private boolean[] itemLogoffChecked;

    private WifiDbDataSource wifiDbDataSource; // SQLite database [Wifi]

    private class ViewHolder {
        CheckBox checkBoxLogon;
        TextView textViewWifiSsid;
        CheckBox checkBoxLogoff;
    }

    /**
     * The arrays are sized from the list given here; the adapter keeps a reference to that same
     * list object.
     */
    SettingsWifiListAdapter(Activity context, ArrayList<HashMap<String, Object>> arrayList) {
        this.context = context;
        this.arraylist = arrayList;
        this.itemLogonChecked = new boolean[arrayList.size()];
        this.itemLogoffChecked = new boolean[arrayList.size()];

        wifiDbDataSource = new WifiDbDataSource(context); // new DataSource
    }

    @Override
    public int getCount() {
        return arraylist.size();
    }

    @Override
    public Object getItem(int position) {
        return arraylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Replaces both arrays with all-false ones sized to the new list; the click handlers index
     * them by position, so the size has to follow the list.
     */
    void updateCheckedBoxes(ArrayList<HashMap<String, Object>> arrayBoxList){
        this.itemLogonChecked = new boolean[arrayBoxList.size()];
        this.itemLogoffChecked = new boolean[arrayBoxList.size()];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        String wifiSsid;
        boolean logOn;
        boolean logOff;

        LayoutInflater inflater = context.getLayoutInflater();
        final ViewHolder holder;

        // A recycled row brings its ViewHolder in the tag, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row, null);

            holder = new ViewHolder();
            holder.checkBoxLogon = (CheckBox) convertView.findViewById(R.id.checkboxLogon);
            holder.textViewWifiSsid = (TextView) convertView.findViewById(R.id.label);
            holder.checkBoxLogoff = (CheckBox) convertView.findViewById(R.id.checkboxLogoff);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // clear before init
        wifiSsid = "";
        // Defaults matter because views are reused: a map lacking "key", "logon" or "logoff" shows
        // an empty label or an unchecked box instead of the previous row's values.
        logOn = false;
        logOff = false;

        final HashMap<String,Object> hm = arraylist.get(position);
        //Get the data to view from the HashMap
        for (Map.Entry<String, Object> e : hm.entrySet()) {
            // Only entries with exactly these keys and value types are read; anything else in the
            // map is ignored.
            if(e.getValue() instanceof String && e.getKey().equals("key")) {
                wifiSsid = (String) e.getValue();
            } else if(e.getValue() instanceof Boolean){
                if (e.getKey().equals("logon")) {
                    logOn = (Boolean) e.getValue();
                }
                if (e.getKey().equals("logoff")) {
                    logOff = (Boolean) e.getValue();
                }
            }
        }

        holder.textViewWifiSsid.setText(wifiSsid);
        // Final copy so the listeners below capture this row's key.
        final String ssidAndMac = wifiSsid;
        holder.textViewWifiSsid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(context, SettingsWifiDetailActivity.class);
                intent.putExtra("ssidAndMac", ssidAndMac);
                context.startActivity(intent);
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        holder.checkBoxLogon.setChecked(logOn);
        holder.checkBoxLogoff.setChecked(logOff);

        // Click listeners, unlike checked-change listeners, don't fire on the setChecked calls
        // above, so binding a row never writes to the database. They are replaced on each bind, so
        // a recycled view writes for the row it now shows.
        holder.checkBoxLogon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // open database
                    wifiDbDataSource.open();

                    // By the time onClick runs the check box has already toggled, so isChecked is
                    // the new state.
                    if (holder.checkBoxLogon.isChecked()){
                        itemLogonChecked[position] = true;
                        wifiDbDataSource.updateGetIn(ssidAndMac, true);
                    } else {
                        itemLogonChecked[position] = false;
                        wifiDbDataSource.updateGetIn(ssidAndMac, false);
                    }
                    // The row's map keeps the new state, so a rebound row shows it.
                    hm.put("logon", holder.checkBoxLogon.isChecked());

                    // close database
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }
            }
        });
        holder.checkBoxLogoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // open database
                    wifiDbDataSource.open();

                    if (holder.checkBoxLogoff.isChecked()){
                        itemLogoffChecked[position] = true;
                        wifiDbDataSource.updateGetOut(ssidAndMac, true);
                    } else {
                        itemLogoffChecked[position] = false;
                        wifiDbDataSource.updateGetOut(ssidAndMac, false);
                    }
                    hm.put("logoff", holder.checkBoxLogoff.isChecked());

                    // close database
                    wifiDbDataSource.close();

                } catch (Exception e) {
                    e.printStackTrace(); // Log error to Logcat
                }

            }
        });

        return convertView;
    }


}

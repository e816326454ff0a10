/*
 * Shows the cities from the shared ThemeSetting in a custom dialog placed at a given screen
 * position. Rows are centred black text with top, middle and bottom backgrounds, so the list draws
 * as one grouped block. Picking a different city stores its row index in
 * ThemeSetting.sSetting.currentCity and, when the activity implements CityChangeListener, passes
 * it the new City.
 */
package com.dortavel.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.City;
import com.dortavel.android.domain.ThemeSetting;

public class CityListAdapter
    extends ArrayAdapter<City>
{

    public CityListAdapter(Context context)
    {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, ThemeSetting.sSetting.cities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.BLACK);
        // The first row gets the top background even when it is also the last, so a one-city list
        // shows only the top style. With three cities the rows get top, middle and bottom.
        if (position == 0)
        {
            v.setBackgroundResource(R.drawable.sl_city_top);
        }
        else if (position == getCount() - 1)
        {
            v.setBackgroundResource(R.drawable.sl_city_bottom);
        }
        else
        {
            v.setBackgroundResource(R.drawable.sl_city_middle);
        }
        return v;
    }
    
    
    /**
     * x and y are offsets from the window's top-left corner, because gravity is set to TOP|LEFT
     * below.
     */
    public static void showCityDialog(final Activity activity, int x, int y) 
    {
        final Dialog dialog = new Dialog(activity, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        dialog.getWindow().getAttributes().y = y;  
        dialog.getWindow().getAttributes().x = x;  
        dialog.getWindow().getAttributes().gravity = Gravity.TOP|Gravity.LEFT;
        
        dialog.setContentView(R.layout.dlg_city);
        ListView list = (ListView) dialog.findViewById(R.id.city_list);
        list.setSelector(R.drawable.empty);
        list.setAdapter(new CityListAdapter(activity));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                dialog.dismiss();
                // Choosing the city already selected only closes the dialog, so the listener fires
                // only on a real change.
                if (position != ThemeSetting.sSetting.currentCity)
                {
                    // The row position is stored as the city index before getCurrent reads the
                    // City back from it.
                    ThemeSetting.sSetting.currentCity = position;
                    City city = ThemeSetting.sSetting.getCurrent();
                    if (activity instanceof CityChangeListener)
                    {
                        ((CityChangeListener)activity).onCityChange(city);
                    }
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        
        dialog.show();
    }
    
    public static interface CityChangeListener
    {
        public void onCityChange(City newCity);
    }
}

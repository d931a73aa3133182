/*
 * Binds rows of a results cursor to items in a ListView. newView inflates a speed_result_list_item
 * and bindView fills it from the cursor's current row. The row id is written into a text view so
 * the list's click handler can read it back and open the detail screen. The WiFi or mobile icon is
 * switched by visibility.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpeedResultAdapter extends CursorAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private SpeedConverter mSpeedConverter;

    public SpeedResultAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // One converter is created per adapter and shared by every bound row.
        mSpeedConverter = new SpeedConverter(mContext);
    }


    @Override
    public void bindView(View v, Context context, Cursor c) {
        Long date;
        Float avg,max;
        String connType;

        date = c.getLong(c.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_TIMESTAMP));
        avg = c.getFloat(c.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_AVGSPEED));
        max = c.getFloat(c.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_MAXSPEED));
        connType = c.getString(c.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_CONNTYPE));
        // The id column must be among the queried columns, because getColumnIndexOrThrow throws
        // otherwise.
        int id = c.getInt(c.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_ID));

        TextView tvId = (TextView) v.findViewById(R.id.listItemId);
        // SpeedResultListActivity parses this text with Integer.parseInt to choose the result to
        // open, so it must stay a plain integer.
        tvId.setText(String.valueOf(id));

        TextView tvDate = (TextView) v.findViewById(R.id.listItemDate);
        if (date != null) {
            tvDate.setText(DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }

        TextView tvAvg = (TextView) v.findViewById(R.id.listItemAvg);
        if(avg != null){
            tvAvg.setText("Average: " + mSpeedConverter.getFullString(avg));
        }

        TextView tvMax = (TextView) v.findViewById(R.id.listItemMax);
        if(avg != null){
            tvMax.setText("Maximum: " + mSpeedConverter.getFullString(max));
        }

        ImageView imageWifi = (ImageView) v.findViewById(R.id.listItemConnWifi);
        ImageView imageMobile = (ImageView) v.findViewById(R.id.listItemConnMobile);
        // For a null type, or any value other than "WIFI" or "MOBILE", neither branch runs. Both
        // icons then keep whatever visibility the reused view already had.
        if (connType != null)
        {
            if (connType.equals("WIFI"))
            {
                imageWifi.setVisibility(View.VISIBLE);
                imageMobile.setVisibility(View.GONE);
            }

            if (connType.equals("MOBILE"))
            {
                imageWifi.setVisibility(View.GONE);
                imageMobile.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the returned view itself.
        return mLayoutInflater.inflate(R.layout.speed_result_list_item, parent, false);

    }
}

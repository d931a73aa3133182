/*
 * Fills a RecyclerView with cards from an in-memory list of SpeedResultCardInfo rather than a
 * cursor. Because of that, the cursor the list came from can be closed before binding.
 * onCreateViewHolder inflates card_layout and caches its five child views in CardViewHolder.
 * onBindViewHolder formats the date, average, maximum and connection icon for the item at a
 * position and logs each bind at verbose level.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SpeedResultAdapterMaterial extends RecyclerView.Adapter<SpeedResultAdapterMaterial.CardViewHolder> {

    private Context mContext;
    /**
     * The adapter keeps the caller's list reference rather than a copy, and getItemCount reads its
     * current size.
     */
    private List<SpeedResultCardInfo> resultList;
    private SpeedConverter mSpeedConverter;

    /**
     * Logs at verbose level under one fixed tag.
     */
    private void Log(String msg) {
            Log.v("SpeedResultAdapter",msg);
    }

    public SpeedResultAdapterMaterial(Context context, List<SpeedResultCardInfo> resultList) {
        this.resultList = resultList;
        this.mContext = context;
        this.mSpeedConverter = new SpeedConverter(context);
    }

    @Override
    public int getItemCount() {
        return resultList.size();
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        SpeedResultCardInfo ci = resultList.get(i);
        Log(" onBindViewHolder data: " + ci.date + " avg: " + ci.avg + " max: " + ci.max + " conn: " + ci.connType);

        // Each field is set only when non-null. A null field leaves whatever text the reused
        // holder showed last.
        if (ci.date != null) {
            cardViewHolder.cardTvDate.setText(DateUtils.formatDateTime(mContext, ci.date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }

        if(ci.avg != null){
            cardViewHolder.cardTvAvg.setText("Average: " + mSpeedConverter.getFullString(ci.avg));
        }

        if(ci.max != null){
            cardViewHolder.cardTvMax.setText("Maximum: " + mSpeedConverter.getFullString(ci.max));
        }

        // For a null type, or one that is neither "WIFI" nor "MOBILE", both icons keep their
        // previous visibility.
        if (ci.connType != null)
        {
            if (ci.connType.equals("WIFI"))
            {
                cardViewHolder.cardConnWifi.setVisibility(View.VISIBLE);
                cardViewHolder.cardConnMobile.setVisibility(View.GONE);
            }

            if (ci.connType.equals("MOBILE"))
            {
                cardViewHolder.cardConnWifi.setVisibility(View.GONE);
                cardViewHolder.cardConnMobile.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Log("onCreateViewHolder");
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_layout, viewGroup, false);
        Log("onCreateViewHolder done");
        return new CardViewHolder(itemView);
    }

    /**
     * Looks up the card's views once per inflated card, so binding doesn't repeat findViewById.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        protected TextView cardTvDate;
        protected TextView cardTvAvg;
        protected TextView cardTvMax;
        protected ImageView cardConnWifi;
        protected ImageView cardConnMobile;

        public CardViewHolder(View v) {
            super(v);
            cardTvDate =  (TextView) v.findViewById(R.id.cardTvDate);
            cardTvAvg =  (TextView) v.findViewById(R.id.cardTvAvg);
            cardTvMax =  (TextView) v.findViewById(R.id.cardTvMax);
            cardConnWifi = (ImageView) v.findViewById(R.id.cardConnWifi);
            cardConnMobile = (ImageView) v.findViewById(R.id.cardConnMobile);
        }
    }
}

/*
 * Shows stored results as cards in a RecyclerView, inside a host activity that must implement
 * DownloadStatusListener. onAttach casts the host to that listener. onViewCreated hides the host's
 * floating button, wires two buttons, copies the latest results into a list through createList,
 * hands the list to SpeedResultAdapterMaterial and closes the cursor. The buttons replace this
 * fragment in the container with a test fragment or a fresh copy of itself. adView is set to null,
 * so its lifecycle calls skip.
 */
package com.calrelio.speedtest;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class SpeedResultMaterialFragment extends Fragment implements View.OnClickListener {
    private ListView lv;
    private Cursor cursor;
    private SpeedResultsOpenHelper mSpeedResultsOpenHelper;
    AdView adView;
    /**
     * Set in onAttach and used in onViewCreated, so attachment must come first.
     */
    DownloadStatusListener mCallback;

    /**
     * The host activity implements this contract. This fragment calls only showFab.
     */
    public interface DownloadStatusListener {
        public void setDownloadStatus(boolean status);
        public void showFab(boolean show);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
         super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        Log("SpeedResultMaterialFragment:OnCreateView ENTERED");
        return inflater.inflate(R.layout.fragment_speed_result_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide FAB button
        mCallback.showFab(false);

        Button btntest = (Button) view.findViewById(R.id.btn_test2);
        // Both buttons route to onClick, which tells them apart by view id.
        btntest.setOnClickListener(this);

        Button btnresults = (Button) view.findViewById(R.id.btn_results2);
        btnresults.setOnClickListener(this);

        try{
            mSpeedResultsOpenHelper = new SpeedResultsOpenHelper(getActivity());
            cursor = mSpeedResultsOpenHelper.getSpeedResults();

            RecyclerView recList = (RecyclerView) view.findViewById(R.id.cardList);
            // Tells RecyclerView that item changes don't change the list's own size.
            recList.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recList.setLayoutManager(llm);
            // createList copies every row into plain objects before the cursor is closed, so the
            // adapter never touches the cursor.
            SpeedResultAdapterMaterial ca = new SpeedResultAdapterMaterial(getActivity(), createList(cursor));
            recList.setAdapter(ca);
            // The cursor isn't needed once its rows are copied. onDestroy still calls close on it
            // and closes the helper.
            cursor.close();

        }catch (Exception e){
            Log("EXCEPTION binding recyclerview adapter with data ");
        }
        // No ad view is used in this fragment, so the null checks in onResume, onPause and
        // onDestroy all skip.
        adView = null;
    }

    private List<SpeedResultCardInfo> createList(Cursor cursor) {
        List<SpeedResultCardInfo> result = new ArrayList<SpeedResultCardInfo>();
        // A fresh cursor starts before its first row, so moveToNext visits each row once in
        // newest-id-first order. An empty result gives an empty list.
        while (cursor.moveToNext()){
            SpeedResultCardInfo ci = new SpeedResultCardInfo();
            ci.date = cursor.getLong(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_TIMESTAMP));
            ci.avg = cursor.getFloat(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_AVGSPEED));
            ci.max = cursor.getFloat(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_MAXSPEED));
            ci.connType = cursor.getString(cursor.getColumnIndexOrThrow(SpeedResultsOpenHelper.KEY_CONNTYPE));
            Log(" CardInfo data: " + ci.date + " avg: " + ci.avg + " max: " + ci.max + " conn: " + ci.connType);
            result.add(ci);
        }
        return result;
    }

    private void Log(String msg) {
        Log.v("SpeedResultMaterialFrag",msg);
    }

    // Activity must implement DownloadStatusListener so we can callback
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the interface fails here with a message naming that
            // activity.
            mCallback = (DownloadStatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DownloadStatusListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null){adView.resume();}
    }

    @Override
    public void onPause() {
        if(adView != null){adView.pause();}
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(adView != null){adView.destroy();}
        super.onDestroy();
        try{
            if(cursor != null){cursor.close();}
            if(mSpeedResultsOpenHelper != null){mSpeedResultsOpenHelper.close();}
        }catch (Exception e){}
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.btn_test2)
        {
            // replace swaps out whatever fragment is in R.id.container. No back-stack entry is
            // added.
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.container, new SpeedTestMaterialFragment())
                    .commit();
        }
        if (clickedView.getId()  == R.id.btn_results2)
        {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            // The results button recreates this fragment, which reads the results from the
            // database again.
            manager.beginTransaction()
                    .replace(R.id.container, new SpeedResultMaterialFragment())
                    .commit();
        }
    }
}

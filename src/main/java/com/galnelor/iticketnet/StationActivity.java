/*
 * Lists sell stations or end cities, chosen by the isCity extra, in a pull-to-refresh list that
 * loads pages of 20 from the server. The tapped entry is returned to the caller as the result.
 * Each refresh runs a GetDataTask, which reads the search box and the start offset on a background
 * thread, then appends the rows and advances start on the UI thread. The search button clears the
 * adapter and resets start so the next task fetches the first page. Once every row has been
 * loaded, the refresh header is removed.
 */
package com.galnelor.iticketnet;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationActivity extends BaseActivity {

    private static final String TAG = "StationActivity";

    private PullToRefreshListView mlistview;
    
    private StationAdapter<Station> mAdapterStation;
    
    private TextView tvTitle;

    /**
     * Offset of the next page to request; it grows by limit after each page that leaves rows
     * unread and is reset to 0 by a new search.
     */
    private int start = 0;

    private int limit = 20;

    /**
     * Set once from the launching intent; it picks the server method, how rows are parsed and
     * which keys the result carries.
     */
    private boolean isCity = false;
    
    /**
     * Read from the intent only in station mode and passed back unchanged in the result, so city
     * mode returns false.
     */
    private boolean queryList;

    /**
     * Starts empty so the title check below works in city mode, where no query extra is read.
     */
    private String query = "";
    
    private EditText editSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_list);
        TextView mTitleButton = (TextView) findViewById(R.id.title);
        mTitleButton.setText(R.string.app_title_station);
        TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);
        
        Button backButton = (Button) findViewById(R.id.top_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old rows are cleared and paging starts over, because onPostExecute only appends.
                tvTitle.setText(R.string.query_search_result);
                mAdapterStation.clear();
                start = 0;
                new GetDataTask().execute();
            }
        });

        editSearch = (EditText) findViewById(R.id.editSearch);
        
        // 接受传递的参数
        Bundle bundle = getIntent().getExtras();
        // The caller must supply extras, since the bundle is read directly.
        isCity = bundle.getBoolean("isCity");
        if (!isCity) {
            queryList = bundle.getBoolean("queryList");
            query = bundle.getString("query");
            editSearch.setText(query);
        }

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // A non-empty query, which can only come from station mode, shows the search-result title.
        // Otherwise the hot-city or hot-station title is shown.
        if (query.length() > 0) {
            tvTitle.setText(R.string.query_search_result);
        } else if(isCity) {
            tvTitle.setText(R.string.query_hot_city);
        } else {
            tvTitle.setText(R.string.query_hot_station);
        }
        
        mlistview = (PullToRefreshListView) findViewById(R.id.stationlist);
        mlistview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetDataTask().execute();
            }
        });
        
        mAdapterStation = new StationAdapter<Station>(StationActivity.this,
                R.layout.station);
        // With notification off, the adds in onPostExecute do not call notifyDataSetChanged on
        // their own.
        mAdapterStation.setNotifyOnChange(false);
        mlistview.setAdapter(mAdapterStation);
        mlistview.doFresh();
        
        mlistview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        Station station = mAdapterStation.getItem(position);
                        Bundle bundle = new Bundle();
                        // Station mode returns the proxy code, station code and name. City mode
                        // returns only the name under cityName, because city rows carry empty
                        // codes.
                        if (!isCity) {
                            bundle.putString("proxyCode", station.mProxyCode);
                            bundle.putString("stationCode", station.mStationCode);
                            bundle.putString("stationName", station.mStationName);
                        } else {
                            bundle.putString("cityName", station.mStationName);
                        }
                        
                        bundle.putBoolean("queryList", queryList);
                        
                        Intent mIntent = new Intent();
                        mIntent.putExtras(bundle);
                        StationActivity.this.setResult(Activity.RESULT_OK,
                                mIntent);
                        StationActivity.this.finish();
                    }
                });
    }

    private class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // If the request fails, this empty object is returned. It has no "rows", so
            // onPostExecute goes straight to the JSONException branch, adds nothing and ends the
            // refresh with a failure text.
            JSONObject result = new JSONObject();

            try {
                // Station mode asks for sell stations and city mode for end cities. Both read the
                // search box at the time the task runs, and ask for the page at start.
                String search = URLEncoder.encode(editSearch.getText().toString(), "UTF-8") + "&start=" + start + "&limit=" + limit;
                // Example: search text ab with start 20 and limit 20 makes the query part
                // ab&start=20&limit=20, so the encoded text and the paging parameters travel in
                // one string after query=.
                String url = Configuration.getBaseURL() + "BusTicketInfo.go?method=querySellStationInfo&query=" + search;
                if (isCity) {
                    url = Configuration.getBaseURL() + "BusTicketInfo.go?method=queryEndCity&query=" + search;
                }

                result = ITicketNetApplication.http
                        .getJSONObject(url);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                JSONArray arr = result.getJSONArray("rows");
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject json = arr.getJSONObject(i);
                    Station station;
                    if (!isCity) {
                        // Each station row must have ProxyId, SellStationId and SellStationName. A
                        // missing key throws and ends the loop with the earlier rows already
                        // added, then the failure header is shown.
                        station = new Station(json.getString("ProxyId"), json.getString("SellStationId"), json.getString("SellStationName"));
                    } else {
                        station = new Station("", "", json.getString("Name"));
                    }
                    mAdapterStation.add(station);
                }
                
                // The refresh is completed before the paging check, which can still throw on a
                // missing totalCount after the rows were added.
                mlistview.onRefreshComplete();
                
                //pagination
                if(start + limit >= result.getInt("totalCount")) {
                	// This branch runs when the page ends at or past totalCount, e.g. start 40,
                	// limit 20, totalCount 45 gives 60 >= 45. Removing the header stops further
                	// loads.
                	mlistview.removeHeader();
                } else {
                	// Otherwise the offset moves one page, e.g. start 0 with totalCount 45 becomes
                	// 20.
                	start += limit;
                }

            } catch (JSONException e) {
                mlistview.onRefreshComplete();
                // start is left unchanged here, so a retry requests the same page again.
                mlistview.resetHeaderNoResult("加载失败，点击重试");
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * One list row whose toString returns only the name; in city mode both codes are empty
     * strings.
     */
    public class Station {
        public Station(String proxyCode, String stationCode, String stationName) {
            this.mProxyCode = proxyCode;
            this.mStationCode = stationCode;
            this.mStationName = stationName;
        }

        public String mProxyCode;

        public String mStationCode;

        public String mStationName;

        @Override
        public String toString() {
            return mStationName;
        }
    }
}

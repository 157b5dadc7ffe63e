/*
 * Shows a player's game history: a chart of game counts over the last week and a list of latest
 * games. setupViews registers this fragment for games statistics and styles the chart, and
 * releaseViews unregisters it. loadData sends a graph request for the fromTime–toTime window and a
 * latest-games request, but only once a non-negative profile id is set. Each onGamesCount adds a
 * chart point; onChartLoaded schedules a refresh, and load start and finish show and hide a
 * progress dialog through the handler.
 */
package com.zallevia.pool.profile;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.zallevia.chart.ChartPoint;
import com.zallevia.chart.ChartSeries;
import com.zallevia.chart.ChartView;
import com.zallevia.mpclient.list.PlayerListAdapter;
import com.zallevia.pool.R;
import com.zallevia.pool.ServerFragment;
import com.zallevia.server.GamesStatsListener;
import com.zallevia.util.Crypto;

import java.util.Calendar;
import java.util.Collections;

public class ProfileGamesFragment extends ServerFragment implements GamesStatsListener {
	
	/**
	 * data
	 */
	long profileId = -1;
	/**
	 * Seven days before Crypto.startOfDay of now: 7*24*3600 = 604800 is multiplied by 1000L to
	 * give 604,800,000 ms as a long. Both window bounds are fixed when the fragment is
	 * constructed.
	 */
	private long fromTime = Crypto.startOfDay(System.currentTimeMillis()) - 7 * 24 * 3600 * 1000L;
	private long toTime = System.currentTimeMillis();
	/**
	 * views
	 */
	ProgressDialog progressDialog;
	ChartView chart;
	private ListView listView;
	private PlayerListAdapter gamesAdapter;
	
	public ProfileGamesFragment() {super();}
	public ProfileGamesFragment(long profileId) {
		super();
		this.profileId = profileId;
	}
	
	@Override
	protected final int getLayoutResId() {
		return R.layout.frag_profile_games;
	}
	@Override
	protected final void setupViews(View fragView) {
		server.register(this);
		server.addGamesStatsListener(this);
		progressDialog = new ProgressDialog(activity);
		listView = (ListView) fragView.findViewById(R.id.list);
		chart = (ChartView) fragView.findViewById(R.id.chart_profile);		
		chart.getStyle().setGridColor(Color.parseColor("#e6e8ef"));
		chart.getStyle().setAxisColor(Color.parseColor("#e6e8ef"));
		chart.getStyle().setLabelColor(Color.parseColor("#e6e8ef"));
		chart.getStyle().setLineColor(Color.parseColor("#444855"));
		chart.getStyle().enableLegend();
		chart.getStyle().enableGrid();
		chart.getStyle().setLegendPrefix("Total: ");
	}
	@Override
	protected final void loadData() {		
		// The default of -1 means nothing is requested until setProfileId or the constructor
		// supplies an id.
		if (profileId >= 0) {
			server.send("p:ggrph:" + profileId + ":" + fromTime + ":" + toTime);
			gamesAdapter = new GamesListAdapter(this, server, handler);
			listView.setAdapter(gamesAdapter);			
			server.send("p:latestgames:" + profileId);
		}	
	}
	@Override
	protected final void releaseViews() {
		server.unregister(this);
		server.removeGamesStatsListener(this);
	}	
	public final void setProfileId(final long profileId) {
		this.profileId = profileId;
	}
	
	/**
	 * Server callbacks
	 */	
	@Override
	public final void onGamesCount(final long time, final long gamesCount) {
		ChartSeries series = chart.getSeries();
		// The x value is the millisecond offset from the window start, and the label is day.month,
		// so 5 March gives "5.3." because Calendar.MONTH starts at 0.
		double stamp = time - fromTime;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int month = c.get(Calendar.MONTH) + 1;
		String text = c.get(Calendar.DAY_OF_MONTH) + "." + month + ".";
		series.points.add(new ChartPoint(stamp, gamesCount, text));
		// The points are re-sorted after each insert using ChartPoint's natural ordering.
		Collections.sort(series.points);
	}
	@Override
	public final void onChartLoaded() {
		// The chart refresh runs 300 ms after the load completes.
		handler.postDelayed(new ChartRefreshTask(this), 300);
	}
	@Override
	public final void onLoadStarted() {
		handler.post(new ShowProgressTask(this));
	}	
	@Override
	public final void onLoadFinished() {
		handler.post(new HideProgressTask(this));
	}		
}

/*
 * Shows a player's recent games list and a chart of values over the past week. The player id comes
 * from the constructor or setPlayerId and must be 0 or more by the time initServerData runs, or
 * nothing is requested. initViews registers the graph and game-start listeners and styles the
 * chart. initServerData then sends a graph request with the id, week start and request time,
 * attaches a list adapter, and asks for the latest games. initServerData uses the list view, so it
 * depends on initViews having run first. onServerDestroyView unregisters both listeners and
 * destroys the adapter.
 */
package com.zallevia.mpclient.activity.profile;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.zallevia.chart.ChartView;
import com.zallevia.general.TimeFormat;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.lobby.GameListEntry;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.net.GameStartCallback;
import com.zallevia.mpclient.net.RoomCallback;

public class ProfileGamesFragment extends ServerFragment implements GameStartCallback,RoomCallback
{
	private ListView list;
	private EntryListAdapter<GameListEntry> adapter;
	private ChartView chart;
	private ProgressDialog progressDialog;
	private long playerId=-1;
	// start of the day one week ago
	private long weekStart=TimeFormat.startOfDay(System.currentTimeMillis())-604800000L;
	/**
	 * Fixed when the fragment is created and sent as the upper bound of the graph request.
	 */
	private long requestTime=System.currentTimeMillis();

	public ProfileGamesFragment()
	{
	}

	public ProfileGamesFragment(long playerId)
	{
		this.playerId=playerId;
	}

	@Override
	protected void initServerData()
	{
		if(playerId>=0)
		{
			server.send("p:ggrph:"+playerId+":"+weekStart+":"+requestTime);

			adapter=new EntryListAdapter<GameListEntry>(server,handler,-8L)
			{
				@Override
				public GameListEntry createEntry(ListEntryPkg entry)
				{
					GameInfoPkg info=(GameInfoPkg)entry.mListEntry;
					GameListEntry e=new GameListEntry(info);
					// Each row is set up with playerId so it can be shown from this player's point
					// of view.
					e.initProfileRow(clientApp,serverActivity,playerId);
					return e;
				}
			};
			list.setAdapter(adapter);
			server.requestLatestGames(playerId);

		}

	}

	@Override
	protected int getLayoutId()
	{
		return AppResources.Layouts.frag_profile_games;
	}

	@Override
	public void onGraphComplete()
	{
		// Waits 300 ms before redrawing the chart once all values have arrived.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				chart.invalidate();
			}
		},300);
	}

	@Override
	protected void onServerDestroyView()
	{

		server.removeGraphListener(this);
		server.removeGameStartListener(this);

		if(adapter!=null)
		{
			adapter.destroy();
		}
	}

	public void setPlayerId(long playerId)
	{
		this.playerId=playerId;
	}

	@Override
	public void onGraphValue(long time,long value)
	{
		// X is the offset from weekStart, so a value exactly one day after the start is plotted at
		// 86400000; the label is that time's day and month.
		chart.getChartValueHolder().add(time-weekStart,value,TimeFormat.formatDayMonth(time));
	}

	@Override
	public boolean onGameStart(final GameStartPkg pkg)
	{
		// Every start package closes the progress dialog, but only spectate starts are launched
		// and reported as consumed.
		boolean consumed=false;

		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				progressDialog.cancel();
			}
		});

		GameType type=pkg.getGameInfo().mGameType;

		if(type==GameType.SPECTATE)
		{
			clientApp.getGameLauncher().startGame(serverActivity,clientApp,server,pkg,0);
			consumed=true;
		}
		return consumed;
	}

	@Override
	protected void initViews(View view)
	{
		server.addGraphListener(this);
		server.addGameStartListener(this);

		progressDialog=new ProgressDialog(serverActivity);

		list=(ListView)view.findViewById(AppResources.Ids.list);
		chart=(ChartView)view.findViewById(AppResources.Ids.chart_profile);

		int colMain=clientApp.getResources().getColor(AppResources.Colors.profile_chart_main);
		int colText=clientApp.getResources().getColor(AppResources.Colors.profile_chart_text);
		chart.getChartRenderer().setAxisColor(colText);
		chart.getChartRenderer().setLabelColor(colText);
		chart.getChartRenderer().setGridColor(colText);
		chart.getChartRenderer().setLineColor(colMain);
		// The chart keeps at most 100 entries.
		chart.getChartRenderer().setMaxEntries(100);
		chart.getChartRenderer().setShowTotal(true);
		chart.getChartRenderer().setTotalPrefix("Total: ");

	}
}

/*
 * Shows the lobby info page: server-wide player and game counters, the local player's name,
 * rating, rank and avatar, and a news list. It registers for stats, package and player callbacks,
 * seeds name and rating from the PlayerRegistry, and requests the profile when no positive score
 * is known. Player callbacks act only when the id equals server.getGuid(). Every view update is
 * posted through the handler. Tapping a news row with a URI opens it through a chooser. A player
 * still named "Unnamed" is sent to the naming screen at most once per fragment instance.
 */
package com.zallevia.mpclient.activity.lobby;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.shared.lib.util.TextFilter;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.NewsItem;
import com.zallevia.mpclient.PlayerInfoPkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.profile.NameAct;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.GameCallback;
import com.zallevia.mpclient.net.PlayerListener;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.net.ProfileCallback;

public class InfoFragment extends ServerFragment implements PlayerListener, ProfileCallback, GameCallback {

    private PlayerRegistry session;
    private ListView newsList;
    private ImageView avatarView;
    private TextView playersOnlineView;
    private TextView playersPlayingView;
    private TextView playersChattingView;
    private TextView gamesPlayedView;
    private TextView gamesRunningView;
    private TextView rankView;
    private TextView ratingView;
    private TextView nameView;
    private EntryListAdapter<NewsListEntry> newsAdapter;
    /**
     * This flag belongs to the fragment instance. A new instance starts at false again and may
     * start NameAct once more.
     */
    private boolean nameRequested = false;

    @Override
    protected int getLayoutId() {
        return AppResources.Layouts.frag_info;
    }

    @Override
    protected void initServerData() {
    }

    @Override
    protected void initViews(View view) {
        session = server.getPlayers();

        playersOnlineView = (TextView) view.findViewById(AppResources.Ids.txt_mp_players_online);
        playersPlayingView = (TextView) view.findViewById(AppResources.Ids.txt_mp_players_playing);
        playersChattingView = (TextView) view.findViewById(AppResources.Ids.txt_mp_players_chatting);
        gamesPlayedView = (TextView) view.findViewById(AppResources.Ids.txt_mp_games_played);
        gamesRunningView = (TextView) view.findViewById(AppResources.Ids.txt_mp_games_running);
        rankView = (TextView) view.findViewById(AppResources.Ids.txt_rank);
        ratingView = (TextView) view.findViewById(AppResources.Ids.txt_rating);
        nameView = (TextView) view.findViewById(AppResources.Ids.txt_name);
        avatarView = (ImageView) view.findViewById(AppResources.Ids.img_avatar);

        // These three registrations are removed together in onServerDestroyView.
        server.addStatsListener(this);
        server.addPackageListener(this);
        session.addListener(this);

        // A null name from the registry leaves nameView as the layout set it, until onNameChanged
        // or onProfileLoaded fills it.
        String name = session.getName(server.getGuid());
        if (name != null) {
            nameView.setText(name);
        }

        // A score of zero or below is treated as not yet known, so the profile is requested
        // instead. The reply, through onProfileLoaded, fills rank and name, while ratingView
        // changes only through onScoreChanged. rankView is set only from a loaded profile, so it
        // is not filled here when the score is already positive.
        int score = session.getScore(server.getGuid());
        if (score > 0) {
            ratingView.setText("" + score);
        } else {
            server.requestProfile(server.getGuid());
        }

        newsList = (ListView) view.findViewById(AppResources.Ids.list);
        // -9 selects the news list on the server
        newsAdapter = new EntryListAdapter<NewsListEntry>(server, handler, -9L) {

            // Each server entry's payload is cast to NewsItem, so any other payload type under
            // this list id throws ClassCastException.
            public NewsListEntry createNewsEntry(ListEntryPkg serverEntry) {
                NewsItem newsItem = (NewsItem) serverEntry.mListEntry;
                return new NewsListEntry(serverActivity, newsItem);
            }

            @Override
            public ListAdapterEntry createEntry(ListEntryPkg serverEntry) {
                return createNewsEntry(serverEntry);
            }
        };
        newsList.setAdapter(newsAdapter);
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                NewsListEntry newsEntry = newsAdapter.getEntry(position);
                // A missing entry or a news item without mUri makes the tap do nothing.
                if (newsEntry != null && newsEntry.newsItem.mUri != null) {
                    Uri uri = Uri.parse(newsEntry.newsItem.mUri);

                    String text = "News";
                    // Each launch stores the current time under "unique_data", so two intents for
                    // the same URI still carry different extras.
                    long timestamp = System.currentTimeMillis();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra("unique_data", timestamp);
                    // The chooser lets the user pick the app that views the URI.
                    // FLAG_ACTIVITY_NEW_TASK starts that app in its own task.
                    Intent chooserIntent = Intent.createChooser(intent, text);
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    serverActivity.startActivity(chooserIntent);
                }
            }
        });
    }

    @Override
    protected void onServerDestroyView() {
        // This teardown does not null-check, so it relies on initViews having run and set session
        // and newsAdapter.
        server.removeStatsListener(this);
        server.removePackageListener(this);
        session.removeListener(this);
        newsAdapter.destroy();
    }

    @Override
    public void onGamesRunning(int gamesRunning) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each counter is shown as a plain decimal through string concatenation. For
                // example, 12 becomes "12".
                gamesRunningView.setText("" + gamesRunning);
            }
        });
    }

    @Override
    public void onPlayersOnline(int playersOnline) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playersOnlineView.setText("" + playersOnline);
            }
        });
    }

    @Override
    public void onPlayersPlaying(int playersPlaying) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playersPlayingView.setText("" + playersPlaying);
            }
        });
    }

    @Override
    public void onPlayersChatting(int playersChatting) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playersChattingView.setText("" + playersChatting);
            }
        });
    }

    @Override
    public void onGamesPlayed(final long gamesStarted) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Games played arrives as a long and, unlike the int counters, is formatted by
                // TextFilter.format.
                gamesPlayedView.setText(TextFilter.format(gamesStarted));
            }
        });
    }

    /**
     * Status changes are not shown on this page.
     */
    @Override
    public void onStatusChanged(long playerId, Enums.PlayerStatus status) {

    }

    @Override
    public void onScoreChanged(long playerId, final int score) {
        // Score changes for any other player are ignored. Only the local player's rating is shown.
        if (playerId == server.getGuid()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ratingView.setText("" + score);
                }
            });
        }
    }

    @Override
    public void onAvatarChanged(long playerId, final Bitmap avatar) {
        // Only the local player's avatar is shown, and it is taken as given, with no scaling.
        if (playerId == server.getGuid()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    avatarView.setImageBitmap(avatar);
                }
            });
        }
    }

    @Override
    public void onNameChanged(long playerId, final String name) {
        if (playerId == server.getGuid()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nameView.setText("" + name);
                    // ask once for a real name while the player is still unnamed
                    if (name.equals("Unnamed") && !nameRequested) {
                        nameRequested = true;
                        NameAct.start(serverActivity, name);
                    }
                }
            });
        }
    }

    /**
     * Name results are not shown here. The new name arrives through onNameChanged.
     */
    @Override
    public void onSetNameResult(SetNameResult result) {
    }

    @Override
    public void onProfileLoaded(final PlayerInfoPkg profile) {
        // A profile for any other player is ignored. The profile's name replaces whatever name the
        // registry supplied earlier.
        if (profile.playerId == server.getGuid()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rankView.setText("" + profile.rank);
                    nameView.setText(profile.name);
                }
            });
        }
    }
}

/*
 * Lists the server's running games and lets the user spectate one. A row tap only records the
 * selection in the adapter, and the spectate button sends that entry's id to the server. The
 * server's spectate and game-start callbacks show or cancel a shared progress dialog, always
 * through the handler. A game-start of spectate type is handed to the game launcher and reported
 * as consumed.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.list.EntryListAdapter;
import com.zallevia.mpclient.list.ListAdapterEntry;
import com.zallevia.mpclient.net.GameStartCallback;
import com.zallevia.mpclient.net.PlayerRegistry;
import com.zallevia.mpclient.net.RoomDeleteCallback;
import com.zallevia.mpclient.util.Logger;

public class GameListFragment extends ServerFragment implements View.OnClickListener, GameStartCallback, RoomDeleteCallback {

    private ListView gameList;
    private Button spectateButton;
    private EntryListAdapter<GameListEntry> gameAdapter;
    private ProgressDialog progressDialog;
    private PlayerRegistry session;

    @Override
    protected int getLayoutId() {
        return AppResources.Layouts.frag_games;
    }

    @Override
    protected void initServerData() {
    }

    @Override
    protected void initViews(View view) {
        session = server.getPlayers();

        // Created here but shown only from onSpectateRequested, so it stays hidden until a
        // spectate is requested.
        progressDialog = new ProgressDialog(serverActivity);
        progressDialog.setMessage(clientApp.getString(AppResources.Strings.serv_loading));

        spectateButton = (Button) view.findViewById(AppResources.Ids.btn_spectate);
        spectateButton.setOnClickListener(this);

        gameList = (ListView) view.findViewById(AppResources.Ids.list);
        // A tap changes only the adapter's stored selection. Nothing is sent until the spectate
        // button is pressed, and onClick reads the selection back with getSelected.
        gameList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                gameAdapter.setSelected(position);
            }
        });
        // -3 selects the game list on the server
        gameAdapter = new EntryListAdapter<GameListEntry>(server, handler, -3L) {

            // Each server entry's payload is cast to GameInfoPkg, so any other payload type under
            // this list id throws ClassCastException. The row is bound to serverActivity and
            // server before it is returned.
            public GameListEntry createGameEntry(ListEntryPkg serverEntry) {
                GameInfoPkg gameInfo = (GameInfoPkg) serverEntry.mListEntry;
                GameListEntry listEntry = new GameListEntry(gameInfo);
                listEntry.initLobbyRow(serverActivity, server);
                return listEntry;
            }

            @Override
            public ListAdapterEntry createEntry(ListEntryPkg serverEntry) {
                return createGameEntry(serverEntry);
            }
        };
        gameList.setAdapter(gameAdapter);

        // Both registrations are undone in onServerDestroyView. Without that, the server would
        // keep calling back into a fragment whose views are gone.
        server.addGameStartListener(this);
        server.addSpectateListener(this);
    }

    @Override
    protected void onServerDestroyView() {
        // These null checks let teardown run even when initViews never created the adapter or
        // there is no server.
        if (gameAdapter != null) {
            gameAdapter.destroy();
        }

        if (server != null) {
            server.removeGameStartListener(this);
            server.removeSpectateListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the spectate button is handled. With no row selected, getSelected returns null and
        // no request is sent.
        if (view == spectateButton) {
            GameListEntry selectedEntry = gameAdapter.getSelected();
            if (selectedEntry != null) {
                server.spectate(selectedEntry.getId());
            }
        }
    }

    @Override
    public void onSpectateFailed() {
        // The dialog is changed from a Runnable posted to handler, so the change runs on the
        // handler's thread rather than on the thread that delivered the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
    }

    @Override
    public void onSpectateRequested(long roomID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }

    @Override
    public boolean onGameStart(GameStartPkg gameStart) {
        Logger.debug("GameList: start pkg type "+gameStart.getGameInfo().mGameType);
        boolean result = false;

        // The dialog is cancelled for every game start, whatever its type, so a pending spectate
        // spinner never outlives the start package.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });

        // Only spectate starts are launched here, and they return true. Any other type returns
        // false with the dialog already cancelled.
        if (gameStart.getGameInfo().mGameType == GameType.SPECTATE) {
            result = true;
            clientApp.getGameLauncher().resumeGame(serverActivity, clientApp, server, gameStart, 0);
        }

        return result;
    }
}

/*
 * Callbacks GameClient fires on server game messages: aim, moves, white-ball placement, turn and
 * team changes, table status, connection loss, kicks and aborts.
 */
package com.zallevia.net;

import com.zallevia.game.Game;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;

public interface GameListener {
    /* aim = angle */
    void onAim(float angle, float speed);

    void onConnectionLost(long playerId);
    void onTeamChanged(long playerId, Game.Team team);
    void onTurnChanged(long playerId);
    void onTableStatus(TableStatusPkg tableStatus);
    void onMove(Vect orgPos, float speed, Vect dir);
    void onWhitePos(Vect pos);
    void onKicked();
    void onAborted();
}

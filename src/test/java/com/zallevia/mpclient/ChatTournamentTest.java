/*
 * Drives the app's Lobby, chat fragment, ChatAct and tournament tab through their views under
 * Robolectric. The other players are GameClient instances created by otherPlayer and controlled
 * through their client calls. Replies cross threads, so most checks poll with waitUntil, and tests
 * that rely on posted UI updates idle the main looper themselves. Channel 1 is the channel the
 * Lobby tab shows in every test here. The default time zone is the one process-wide setting a test
 * changes; it is saved for each instance and restored after each test.
 */
package com.zallevia.mpclient;

import static com.zallevia.pool.Steps.open;
import static com.zallevia.pool.Steps.tap;
import static com.zallevia.pool.Steps.touch;
import static com.zallevia.pool.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallevia.lib.PoolGameExtraPkg;
import com.zallevia.mpclient.activity.chat.ChatAct;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.chat.ChatManager;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.net.GameClient;
import com.zallevia.pool.RulesAct;
import com.zallevia.pool.gameview.GameActMP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Chat (Lobby tab, private chats, in-game ChatAct) and the Tournament tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTournamentTest extends OnlineTestBase {

    /**
     * Captured when each test instance is created, before afternoon can change it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Restoring here keeps the zone set by one test from shifting the timestamps of later
        // tests.
        TimeZone.setDefault(zone);
    }

    static String lastText(List<ChatMessage> msgs) {
        // Returns null for an absent or empty list, so the wait conditions can compare it with
        // "literal".equals(...) without a null check.
        return msgs == null || msgs.isEmpty() ? null : msgs.get(msgs.size() - 1).text;
    }

    static String text(View root, int id) {
        // The id must name a TextView or a subclass such as Button or EditText; otherwise the cast
        // fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> tabNames(View chat) {
        ViewGroup tabs = chat.findViewById(R.id.lay_chat_tabs);
        List<String> names = new ArrayList<>();
        // Reads the tab strip's children left to right, so the list order is the on-screen order.
        for (int i = 0; i < tabs.getChildCount(); i++)
            names.add(((TextView) tabs.getChildAt(i)).getText().toString());
        return names;
    }

    static void send(View chat, String line) {
        ((EditText) chat.findViewById(R.id.edit_chat_msg)).setText(line);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    static List<String> lines(View chat) {
        // Message text of each row in the chat list, top to bottom.
        return rows(chat.findViewById(R.id.list), R.id.txt_chatrow_message);
    }

    /** Long-presses a player's row in the PLAYERS tab and picks "Private chat" from the menu. */
    static void privateChatFromMenu(Lobby lobby, String name) throws InterruptedException {
        longPress(playerList(lobby), playerRow(lobby, name));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The label is checked before index 3 is clicked, so a reordered menu fails here instead
        // of choosing the wrong action.
        assertEquals("Private chat", menu.getItems()[3].toString());
        menu.clickOnItem(3);
    }

    /** A zone where it is now 15:xx, so a 12-hour stamp would read 03:xx. */
    static void afternoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Maps the UTC hour to an offset between 0 and 23 that makes the local hour 15. For
        // example, at UTC 20, (15 - 20) % 24 is -5, then +24 gives 19, and 19 % 24 stays 19.
        int offset = ((15 - utcHour) % 24 + 24) % 24;
        // Offsets above 12 are turned negative, so 19 becomes GMT-5. The %+d format always writes
        // the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }

    /** App to Bob in the lobby channel and back; the app filters (chat_filter on by default), Bob's client does not; rows stamp 24-hour time. */
    @Test
    public void chatLineSentByOneShowsOnTheOther() throws Exception {
        // Has to run before openLobby, so every stamp is formatted in the afternoon zone.
        afternoon();
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        bob.getChatManager().joinLobby(bob);
        View chat = tab(lobby, 3, R.string.tag_frag_chat);
        assertEquals(List.of("Lobby"), tabNames(chat));

        send(chat, "oh shit: bob");
        // Bob's client receives the line unfiltered, exactly as it was sent.
        waitUntil("line at Bob", () -> "oh shit: bob".equals(lastText(bob.getChatManager().getMessages(1))));
        // "Unnamed" is the app player's name, the same name the self-chat test picks.
        assertEquals("Unnamed", bob.getChatManager().getMessages(1).get(0).sender);

        bob.sendChatMessage(1, "shit happens");
        ListView list = chat.findViewById(R.id.list);
        waitUntil("Bob's line in the list", () -> lines(chat).size() == 2);
        // The app filters both lines, its own included, before listing them.
        assertEquals(List.of("oh ****: bob", "**** happens"), lines(chat));
        assertEquals(List.of("Unnamed", "Bob"), rows(list, R.id.txt_chatrow_name));
        // Accepting 15 or 16 allows the hour to roll over during the test; a 12-hour stamp would
        // read 03 or 04 and fail.
        assertTrue(rows(list, R.id.txt_chatrow_list_date).get(1).matches("1[56]:\\d\\d"));
    }

    /** Long-press Bob, "Private chat": the Lobby switches to the chat on a tab named Bob; closing it leaves the channel. */
    @Test
    public void privateChatFromThePlayerMenuOpensATabAndClosingLeaves() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        bob.getChatManager().joinLobby(bob);
        privateChatFromMenu(lobby, "Bob");

        waitUntil("chat tab shown", () -> lobby.getSupportFragmentManager()
                .findFragmentByTag(lobby.getString(R.string.tag_frag_chat)) != null);
        View chat = fragView(lobby, R.string.tag_frag_chat);
        waitUntil("tab named Bob", () -> tabNames(chat).contains("Bob"));
        // The private tab is placed before the Lobby tab.
        assertEquals(List.of("Bob", "Lobby"), tabNames(chat));
        // Opening the private chat makes its channel the app's current one, and the test reads the
        // id from there.
        long chan = lobby.server.getChatManager().getCurrentChannel();
        // Waiting until Bob has the channel makes sure the next line can reach him.
        waitUntil("Bob in the channel", () -> bob.getChatManager().hasChannel(chan));
        send(chat, "psst");
        waitUntil("private line on both sides", () -> "psst".equals(lastText(bob.getChatManager().getMessages(chan)))
                && lines(chat).equals(List.of("psst")));

        // The close icon reacts to ACTION_DOWN rather than a click, and closes the selected tab.
        touch(chat.findViewById(R.id.img_chat_tab_close), MotionEvent.ACTION_DOWN, 1, 1);
        waitUntil("tab closed", () -> tabNames(chat).equals(List.of("Lobby")));
        // once the server has the leave (the app's next line reached Bob), Bob's private lines stay with him
        send(chat, "back");
        waitUntil("back at Bob", () -> "back".equals(lastText(bob.getChatManager().getMessages(1))));
        bob.sendChatMessage(chan, "still there?");
        // The marker is sent after the private line, so by the time it shows in the lobby, the
        // earlier line has already had its chance to arrive.
        bob.sendChatMessage(1, "marker");
        waitUntil("marker in the lobby", () -> lines(chat).contains("marker"));
        assertEquals(List.of("Lobby"), tabNames(chat));
        // The app keeps no messages at all for the channel it left.
        assertNull(lobby.server.getChatManager().getMessages(chan));
    }

    /** Three private chats opened by others: the fourth tab goes to the dropdown, which opens it; closing a tab brings it back. */
    @Test
    public void tabsBeyondThreeWaitInTheDropdown() throws Exception {
        Lobby lobby = openLobby();
        View chat = tab(lobby, 3, R.string.tag_frag_chat);
        ChatManager own = lobby.server.getChatManager();
        for (String name : new String[] {"Bob", "Carl", "Dan"}) {
            GameClient c = otherPlayer("key-" + name, name);
            // Counting before each request and waiting for exactly one more channel adds the
            // channels one at a time, keeping them in creation order.
            int before = own.getChannels().size();
            c.getChatManager().openPrivateChannel(c, lobby.server.getGuid());
            waitUntil(name + "'s channel", () -> own.getChannels().size() == before + 1);
        }
        ImageView dropdown = chat.findViewById(R.id.img_chat_dropdown);
        // Compares the drawable's resource id through its shadow, because Drawable exposes no
        // resource id.
        waitUntil("dropdown notifies", () -> shadowOf(dropdown.getDrawable()).getCreatedFromResId()
                == R.drawable.chat_dropdown_notify);
        // Only three tabs fit in the strip; Dan's channel waits in the dropdown.
        assertEquals(List.of("Lobby", "Bob", "Carl"), tabNames(chat));

        // others.get(2) and channel index 3 both refer to Dan, the third player created; the index
        // counts the Lobby channel first.
        others.get(2).sendChatMessage(own.getChannels().get(3).chanId, "from Dan");
        touch(dropdown, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowAlertDialog hidden = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // " (!)" marks the hidden channel that has an unread line, because Dan wrote before the
        // dropdown was opened.
        assertEquals("Dan (!)", hidden.getItems()[0].toString());
        // Waiting for the line to reach the app's ChatManager first makes sure the tab shows it
        // once it opens.
        waitUntil("Dan's line", () -> own.getMessages(own.getChannels().get(3).chanId) != null);
        hidden.clickOnItem(0);
        waitUntil("Dan's tab shows his line", () -> lines(chat).equals(List.of("from Dan")));

        // Touching the second tab (Bob) selects it, so the close icon then closes Bob's chat.
        touch(((ViewGroup) chat.findViewById(R.id.lay_chat_tabs)).getChildAt(1), MotionEvent.ACTION_DOWN, 1, 1);
        touch(chat.findViewById(R.id.img_chat_tab_close), MotionEvent.ACTION_DOWN, 1, 1);
        // Runs the posted UI updates so the strip and the dropdown icon reflect the close.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Lobby", "Carl", "Dan"), tabNames(chat));
        // Nothing is hidden any more, so the dropdown goes back to its inactive drawable.
        assertEquals(R.drawable.chat_dropdown_inactive, shadowOf(dropdown.getDrawable()).getCreatedFromResId());
    }

    /** Bob opens a private chat with the app and writes three lines at once: the Lobby shows one PM icon, which opens the chat there. */
    @Test
    public void privateLineFromBobShowsThePmIconWhichOpensTheChat() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        ViewGroup header = header(lobby);
        // The header's child count before any private line arrives; the PM icon is measured
        // against it.
        int items = header.getChildCount();
        ChatManager own = lobby.server.getChatManager();
        bob.getChatManager().openPrivateChannel(bob, lobby.server.getGuid());
        waitUntil("channel at the app", () -> own.getChannels().size() == 1);
        long chan = own.getChannels().get(0).chanId;
        // Bob's client holds the channel under the app's id once it is renamed; sending earlier
        // could target the wrong id.
        waitUntil("Bob's channel renamed", () -> bob.getChatManager().hasChannel(chan));
        for (String line : new String[] {"hi", "private", "3"})
            bob.sendChatMessage(chan, line);
        // the lines reach the app before the main looper runs the icon's posts
        for (int i = 0; i < 500 && (own.getMessages(chan) == null || own.getMessages(chan).size() < 3); i++)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        // Three lines still add exactly one icon.
        assertEquals(items + 1, header.getChildCount());

        // The PM icon is the header's first child; clicking it removes the icon and opens the
        // chat.
        header.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(items, header.getChildCount());
        View chat = fragView(lobby, R.string.tag_frag_chat);
        assertEquals(List.of("Bob", "Lobby"), tabNames(chat));
        waitUntil("Bob's lines", () -> lines(chat).equals(List.of("hi", "private", "3")));
    }

    /** What the chat refuses: a private chat with oneself, closing the lobby tab, an empty line. */
    @Test
    public void chatRefusesSelfChatClosingTheLobbyAndEmptyLines() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        bob.getChatManager().joinLobby(bob);
        privateChatFromMenu(lobby, "Unnamed");
        assertEquals("You can not chat with yourself!", ShadowToast.getTextOfLatestToast());
        // No channel is created when a player tries to chat with themselves.
        assertEquals(0, lobby.server.getChatManager().getChannels().size());

        View chat = tab(lobby, 3, R.string.tag_frag_chat);
        // Closing the Lobby tab is ignored, as the final check on the tab names shows.
        touch(chat.findViewById(R.id.img_chat_tab_close), MotionEvent.ACTION_DOWN, 1, 1);
        send(chat, "\n");
        // A line that is only a newline clears the field without sending anything, and the count
        // of one message at Bob confirms this.
        assertEquals("", text(chat, R.id.edit_chat_msg));
        send(chat, "marker");
        waitUntil("marker at Bob", () -> bob.getChatManager().getMessages(1) != null);
        assertEquals("marker", lastText(bob.getChatManager().getMessages(1)));
        assertEquals(1, bob.getChatManager().getMessages(1).size());
        bob.sendChatMessage(1, "reply");
        waitUntil("both lines", () -> lines(chat).equals(List.of("marker", "reply")));
        assertEquals(List.of("Lobby"), tabNames(chat));
    }

    /** In an online game the chat icon opens ChatAct on the game's channel; lines go both ways there. */
    @Test
    public void chatIconInTheGameOpensTheGamesChannel() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        GameStartPkg[] bobStart = new GameStartPkg[1];
        // The lambda stores the package; the comparison with null always yields true.
        bob.addGameStartListener(pkg -> (bobStart[0] = pkg) != null);
        bob.joinAutoMatch();
        // Bob and the app both join automatch, so they are paired with each other.
        lobby.findViewById(R.id.btn_automatch).performClick();
        GameActMP game = startScreen(lobby, GameActMP.class);
        waitUntil("Bob's start", () -> bobStart[0] != null);
        bob.send("g:lf");
        waitUntil("chat icon", () -> game.chatButton.getVisibility() == View.VISIBLE);

        tap(game.chatButton, 1, 1);
        ChatAct chatAct = open(game, ChatAct.class);
        View chat = chatAct.getSupportFragmentManager().findFragmentById(R.id.frag_chat).getView();
        assertEquals(List.of("Game", "Lobby"), tabNames(chat));
        // The game's chat channel id comes from Bob's start package; the app's current channel
        // must equal it.
        long chan = ((PoolGameExtraPkg) bobStart[0].getGameInfo().getGameExtra()).idChatChan;
        assertEquals(chan, lobby.server.getChatManager().getCurrentChannel());

        send(chat, "good luck");
        waitUntil("line at Bob", () -> "good luck".equals(lastText(bob.getChatManager().getMessages(chan))));
        bob.sendChatMessage(chan, "thanks");
        waitUntil("Bob's line", () -> lines(chat).equals(List.of("good luck", "thanks")));
    }

    /** Join: the button waits, the status line shows t:stat; leave: the button is back and the app is out of the queue. */
    @Test
    public void tournamentJoinShowsTheStatusAndLeaveReturnsTheButton() throws Exception {
        Lobby lobby = openLobby();
        View tournament = tab(lobby, 1, R.string.tag_frag_tournament);
        // A fresh player's status is 8 Ball, score 0, level 1.
        waitUntil("status line", () -> text(tournament, R.id.txt_type).equals("8 Ball"));
        assertEquals("0", text(tournament, R.id.txt_score));
        assertEquals("1", text(tournament, R.id.txt_level));
        Button join = tournament.findViewById(R.id.btn_join);
        assertEquals("Join", join.getText().toString());

        // The button toggles: the first click joins and shows Waiting..., the second leaves and
        // shows Join again.
        join.performClick();
        assertEquals("Waiting...", join.getText().toString());
        join.performClick();
        assertEquals("Join", join.getText().toString());
        GameClient bob = otherPlayer("key-bob", "Bob");
        GameClient carl = otherPlayer("key-carl", "Carl");
        GameStartPkg[] bobStart = new GameStartPkg[1];
        bob.addGameStartListener(pkg -> (bobStart[0] = pkg) != null);
        bob.joinTournament();
        carl.joinTournament();
        waitUntil("Bob's game", () -> bobStart[0] != null);
        GameInfoPkg info = bobStart[0].getGameInfo();
        // A game between Bob and Carl alone proves that the app's leave took it out of the
        // tournament queue.
        assertEquals(Set.of("Bob", "Carl"), Set.of(info.mPlayer1.mPlayerName, info.mPlayer2.mPlayerName));
    }

    /** A tournament game won (Bob leaves it): the won dialog with the bonus, new score, level and type on the tab, the game in its list, the button back. */
    @Test
    public void tournamentGameWonRaisesTheStatusAndIsListed() throws Exception {
        Lobby lobby = openLobby();
        View tournament = tab(lobby, 1, R.string.tag_frag_tournament);
        ListView games = tournament.findViewById(R.id.list);
        waitUntil("empty row", () -> games.getAdapter().getCount() == 1);
        // The placeholder row is kept so the test can later detect, by identity, that a real game
        // has replaced it.
        Object empty = games.getAdapter().getItem(0);
        GameClient bob = otherPlayer("key-bob", "Bob");
        boolean[] started = new boolean[1];
        // The assignment expression evaluates to true, which the listener returns.
        bob.addGameStartListener(pkg -> started[0] = true);
        tournament.findViewById(R.id.btn_join).performClick();
        bob.joinTournament();
        waitUntil("game started", () -> started[0]);
        bob.send("g:leave");

        waitUntil("won dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Tournament won".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Bonus score: 10", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitUntil("level 2", () -> text(tournament, R.id.txt_level).equals("2"));
        assertEquals("10", text(tournament, R.id.txt_score));
        // Winning raised the level, and with it the tournament type changed from 8 Ball to 9 Ball.
        assertEquals("9 Ball", text(tournament, R.id.txt_type));
        waitUntil("game listed", () -> games.getAdapter().getItem(0) != empty);
        assertEquals(1, games.getAdapter().getCount());
        // Splitting the names on " - " and comparing them as a set makes the check independent of
        // player order.
        assertEquals(Set.of("Unnamed", "Bob"), Set.of(rows(games, R.id.txt_listrow_game_names).get(0).split(" - ")));
        // The listed game keeps its own type, 8 Ball, even though the tab now shows 9 Ball.
        assertEquals("8 Ball, Won", rows(games, R.id.txt_descr).get(0));
        assertEquals("Join", text(tournament, R.id.btn_join));
    }

    /** The info button opens the rules at the tournament page. */
    @Test
    public void tournamentInfoOpensTheTournamentRules() throws Exception {
        Lobby lobby = openLobby();
        View tournament = tab(lobby, 1, R.string.tag_frag_tournament);
        tournament.findViewById(R.id.btn_info).performClick();
        RulesAct rules = open(lobby, RulesAct.class);
        ScrollView page = rules.findViewById(R.id.container);
        // The rules page's first child must show the tournament rules text.
        assertEquals(rules.getString(R.string.rules_tournament), ((TextView) page.getChildAt(0)).getText().toString());
    }
}

/*
 * Robolectric tests that drive the client's lobby, profile, name, buddy, mail and game screens
 * against a running server, with further players joined as separate GameClient connections.
 * Replies from the server arrive asynchronously, so each check polls with waitUntil rather than
 * asserting at once, and the main looper is idled before fragment views are read. The private
 * helpers read a screen's header title, find list views, type into the text-input screen and hand
 * its result back by hand, record mail notices, send mail from the editor and keep a live copy of
 * a server list.
 */
package com.zallevia.mpclient;

import static com.zallevia.pool.Steps.open;
import static com.zallevia.pool.Steps.tap;
import static com.zallevia.pool.Steps.text;
import static com.zallevia.pool.Steps.touch;
import static com.zallevia.pool.Steps.waitForStart;
import static com.zallevia.pool.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.shared.lib.util.TextFilter;
import com.zallevia.chart.ChartView;
import com.zallevia.game.Game;
import com.zallevia.game.GameMove;
import com.zallevia.game.Table;
import com.zallevia.general.TimeFormat;
import com.zallevia.lib.Vect;
import com.zallevia.mpclient.activity.TextInputAct;
import com.zallevia.mpclient.activity.buddy.Buddies;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.activity.mail.MailActivity;
import com.zallevia.mpclient.activity.mail.MailEditorActivity;
import com.zallevia.mpclient.activity.profile.NameAct;
import com.zallevia.mpclient.activity.profile.Profile;
import com.zallevia.mpclient.list.ListEntry;
import com.zallevia.mpclient.list.ListReader;
import com.zallevia.mpclient.mail.MailListener;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.net.ProfileCallback;
import com.zallevia.net.GameClient;
import com.zallevia.pool.Main;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.PoolGameLauncher;
import com.zallevia.pool.gameview.GameActMP;
import com.zallevia.pool.gameview.WinDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Profiles, buddies, mail, the replay upload and watching a finished game's replay against the stand-in server, with other players. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMailTest extends OnlineTestBase {

    /**
     * Reads the title TextView inside the header fragment; it assumes that fragment is attached
     * and has a view, so calling it before the screen is set up throws.
     */
    private static String title(FragmentActivity act) {
        return ((TextView) act.getSupportFragmentManager().findFragmentById(R.id.frag_header).getView()
                .findViewById(R.id.title)).getText().toString();
    }

    private static ListView list(FragmentActivity act) {
        return act.findViewById(R.id.list);
    }

    /** The list of the fragment shown under the given tag. */
    private static ListView list(FragmentActivity act, int tag) {
        // Idling first runs any pending fragment transaction or posted work, so the fragment
        // behind the tag exists and has its list before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return fragView(act, tag).findViewById(R.id.list);
    }

    /** Types into TextInputAct, started for a result by from, and hands the result back. */
    private static void textInput(Activity from, String input) throws InterruptedException {
        // The intent the activity started carries its extras, so building TextInputAct from it
        // gives the same setup the app asked for.
        Intent started = waitForStart(from, TextInputAct.class);
        TextInputAct dialog = Robolectric.buildActivity(TextInputAct.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.edit_text_input)).setText(input);
        dialog.findViewById(R.id.btn_submit).performClick();
        // Submit has to finish the screen; only then are its result code and intent the ones to
        // pass back.
        assertTrue(dialog.isFinishing());
        // Robolectric does not route results between activities by itself, so the result is
        // delivered to from's onActivityResult against the intent that was started.
        shadowOf(from).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** A client's side of the mail: the ids of the "mail:new" notices it got. */
    private static List<Long> newMails(MPServer c) {
        // The list is returned empty and filled later by the listener, so callers register before
        // the mail is sent and then wait on its size.
        List<Long> ids = new ArrayList<>();
        c.addMailListener(new MailListener() {
            // Confirmations of mail this client sent are not counted; only incoming notices are.
            public void onMailSent(long mailid, long threadid, int folder) {
            }

            public void onNewMail(long mailid) {
                ids.add(mailid);
            }
        });
        return ids;
    }

    /**
     * Sets the body and sends through the editor's header, so the editor's own checks (empty body,
     * closing on success) run as they do for a user.
     */
    private static void sendMail(FragmentActivity editor, String body) {
        ((EditText) editor.findViewById(R.id.edit)).setText(body);
        header(editor).getChildAt(0).performClick(); // Send
    }

    /** A client's copy of a server list, kept current by a ListReader. */
    private static List<ListEntry> entries(MPServer client, long listId) {
        // A copy-on-write list lets the test thread iterate it in waitUntil while the listener
        // replaces its contents.
        List<ListEntry> list = new CopyOnWriteArrayList<>();
        new ListReader(client, listId).addListener(pkgs -> {
            // Each update replaces the whole copy, so the list always shows the latest set of
            // packages and never piles up older ones.
            list.clear();
            pkgs.forEach(p -> list.add(p.mListEntry));
        });
        return list;
    }

    @Test
    public void ownProfileShowsStatsAndTakesANameADescriptionAndAnAvatar() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        // The app's own id, used below to find this player in the other player's lists and profile
        // answers.
        long own = lobby.server.getGuid();
        shadowOf(lobby).clickMenuItem(R.id.menu_item_mp_profile);
        Profile profile = open(lobby, Profile.class);
        // A fresh account starts at rating 1000 with no games; the profile fills in only after the
        // server answers, hence the wait.
        waitUntil("stats", () -> text(profile, R.id.txt_profile_rating).equals("1000")
                && text(profile, R.id.txt_profile_played).equals("0"));
        assertEquals("1", text(profile, R.id.txt_profile_rank));
        assertEquals("1", text(profile, R.id.txt_profile_rank_max));
        assertEquals("READY", text(profile, R.id.txt_profile_status));
        // With no name set the header shows the default.
        assertEquals("Unnamed", title(profile));

        // name
        shadowOf(profile).clickMenuItem(R.id.menu_item_profile_edit);
        // Item 0 of the edit menu is the name, 1 the description and 2 the avatar, as the later
        // clicks use.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        NameAct nameAct = open(profile, NameAct.class);
        ((EditText) nameAct.findViewById(R.id.edit_name)).setText("Alice");
        nameAct.findViewById(R.id.btn_accept).performClick();
        waitUntil("name set", nameAct::isFinishing);
        // Started before waiting, so the list change that carries the new name is caught; its
        // entries are PlayerInfo, as the cast in the check shows.
        List<ListEntry> bobsRoom = entries(bob, 1);
        waitUntil("name in Bob's player list", () -> bobsRoom.stream().anyMatch(
                e -> e.getId() == own && ((PlayerInfo) e).mPlayerName.equals("Alice")));
        waitUntil("name in the header", () -> title(profile).equals("Alice"));

        // description
        shadowOf(profile).clickMenuItem(R.id.menu_item_profile_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        textInput(profile, "Likes: 9 ball");
        // The description is shown straight from the input result, with no wait for the server.
        assertEquals("Likes: 9 ball", text(profile, R.id.txt_profile_descr));
        // One-element array so the anonymous listener can store a value the polling lambda reads.
        String[] descr = new String[1];
        bob.addPackageListener(new ProfileCallback() {
            public void onSetNameResult(SetNameResult r) {
            }

            public void onProfileLoaded(PlayerInfoPkg p) {
                descr[0] = p.description;
            }
        });
        waitUntil("description at Bob", () -> {
            bob.requestProfile(own); // again, until Bob's request comes after the change
            return "Likes: 9 ball".equals(descr[0]);
        });

        // avatar: the picked picture is scaled to 70 px and reaches the other player
        File png = File.createTempFile("avatar", ".png");
        // The picture file only needs to outlive the test run.
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 200 by 100 picture, twice as wide as high, so the scaled result shows which side
            // is fitted to 70.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Drains intents started earlier (the name and text-input screens) so the next one read
        // below is the picker's.
        while (shadowOf(profile).getNextStartedActivityForResult() != null) {
        }
        shadowOf(profile).clickMenuItem(R.id.menu_item_profile_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Choosing the avatar first shows a terms dialog; only its positive button goes on to the
        // picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick(); // terms
        // Running the main looper lets the click's posted work start the picker.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A plain file URI is read directly from disk.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitUntil("avatar at Bob", () -> bob.getPlayers().getAvatar(own) != null);
        // The longer side is scaled to 70 and the ratio kept: 200 by 100 becomes 70 by 35.
        assertEquals(70, bob.getPlayers().getAvatar(own).getWidth());
        assertEquals(35, bob.getPlayers().getAvatar(own).getHeight());

        // a picker's content URI is looked up in its provider
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Now a portrait picture, 100 by 200, so a fitted height of 70 tells it apart from the
            // first avatar.
            Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers a provider under the authority that the content URI below names, so the app's
        // lookup of that URI reaches it.
        ShadowContentResolver.registerProviderInternal("media.test", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                // An in-memory database answers with a one-row cursor whose _data column holds the
                // file's path, which the app reads to find the picture.
                return SQLiteDatabase.create(null).rawQuery("select ? as _data", new String[] {png.getPath()});
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/1")));
        // 100 by 200 fitted to 70 on the longer side gives height 70 and width 35, so this height
        // proves the second picture replaced the first.
        waitUntil("new avatar at Bob", () -> bob.getPlayers().getAvatar(own).getHeight() == 70);
        // a closed cursor left to the screen to manage is queried again when the screen comes back, and fails
        assertTrue(shadowOf(profile).getManagedCursors().isEmpty());
    }

    @Test
    public void nameTakenOrTooLongIsExplainedAndEmptyMailIsNotSent() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        // Opens the name screen with the current name; the controller is kept so the screen can be
        // destroyed later.
        NameAct.start(lobby, "Unnamed");
        ActivityController<NameAct> shown = Robolectric.buildActivity(NameAct.class, waitForStart(lobby, NameAct.class)).setup();
        NameAct nameAct = shown.get();
        // The other player is named "Bob", so the lower-case "bob" is refused as taken, which the
        // test expects to hold regardless of case; "Seventeen_letters" has 17 characters and is
        // refused as too long.
        String[][] cases = {{"bob", lobby.getString(R.string.name_existing)},
                {"Seventeen_letters", lobby.getString(R.string.name_toolong)}};
        for (String[] c : cases) {
            ((EditText) nameAct.findViewById(R.id.edit_name)).setText(c[0]);
            nameAct.findViewById(R.id.btn_accept).performClick();
            // The refusal is a dialog whose text view holds the expected message; the wait needs
            // both the view and the matching text.
            waitUntil(c[0] + " refused", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null
                    && c[1].equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString()));
            // Only the taken-name dialog is closed, so the too-long one is still shown when the
            // screen is destroyed.
            if (c[0].equals("bob"))
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
            // A refused name keeps the name screen open.
            assertFalse(nameAct.isFinishing());
        }
        shown.destroy(); // the screen goes, e.g. turned, while the last answer is shown: it goes too
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MailEditorActivity.startNew(lobby, 4, bob.getGuid());
        MailEditorActivity editor = open(lobby, MailEditorActivity.class);
        // The latest dialog is recorded so that any dialog raised by sending would show up as a
        // different object.
        Dialog before = ShadowDialog.getLatestDialog();
        sendMail(editor, "");
        // Same object and editor still open: the empty body was neither sent nor answered with a
        // new dialog.
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void anotherPlayersProfileShowsHisGamesAndChartAndTakesAReportAndAMail() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        // Gives the other player one finished game, which his profile, games list and chart then
        // show.
        playedGame(bob, otherPlayer("key-carl", "Carl"));

        // A long press on his row in the lobby's player list opens a menu whose first item is his
        // profile.
        longPress(playerList(lobby), playerRow(lobby, "Bob"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Profile
        Profile profile = open(lobby, Profile.class);
        // One game played and won gives 100% wins.
        waitUntil("Bob's stats", () -> text(profile, R.id.txt_profile_played).equals("1"));
        assertEquals("100%", text(profile, R.id.txt_profile_win));
        assertEquals("Bob", title(profile));

        // The second entry of the header's last item switches to the games fragment.
        choose(lastHeaderItem(profile), 1); // Games
        ListView games = list(profile, R.string.tag_frag_profile_games);
        waitUntil("Bob's game", () -> rows(games, R.id.txt_listrow_game_names).size() == 1);
        assertTrue(rows(games, R.id.txt_listrow_game_win).get(0).startsWith("Won"));
        ChartView chart = profile.findViewById(R.id.chart_profile);
        // The chart holds at least seven points and their total counts the one game played today.
        waitUntil("7-day chart with today's game", () -> chart.getChartValueHolder().getPointArray().length >= 7
                && chart.getChartValueHolder().getTotalValue() == 1);
        // The chart is laid out before drawing so it has a size; the shadow canvas then records
        // the texts and paths drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888));
        chart.layout(0, 0, 400, 150);
        chart.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // The drawn texts are put in the failure message so a mismatch shows what was drawn
        // instead.
        assertTrue(texts.toString(), texts.contains("Total: 1") && drawn.getPathPaintHistoryCount() == 2);
        long midnight = new GregorianCalendar(2026, 0, 5).getTimeInMillis(); // the week starts at midnight, also in the afternoon
        // 15 hours is 54,000,000 ms; adding that and 123 ms to midnight must still map back to the
        // same midnight.
        assertEquals(midnight, TimeFormat.startOfDay(midnight + 15 * 3600000L + 123));

        // Builds the menu the profile offers for another player, to check which items it leaves
        // out.
        RoboMenu menu = new RoboMenu(profile);
        profile.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_item_profile_edit)); // only one's own profile is edited
        shadowOf(profile).clickMenuItem(R.id.menu_item_report);
        // The report item opens a chooser titled with the report string.
        assertEquals(profile.getString(R.string.menu_report), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the avatar
        // A toast confirms the report.
        assertEquals(profile.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());

        // Registered before sending so the notice for this mail is not missed.
        List<Long> bobsMail = newMails(bob);
        header(profile).getChildAt(0).performClick(); // mail
        MailEditorActivity editor = open(profile, MailEditorActivity.class);
        sendMail(editor, "Good game!");
        // The editor finishes only after the server confirms the mail as sent.
        waitUntil("editor closed on mail:sent", editor::isFinishing);
        waitUntil("mail at Bob", () -> bobsMail.size() == 1);
    }

    /** Bob's finished game from his profile's games: the time button replays its moves on the app's table, then the end. */
    @Test
    public void finishedGameIsWatchedAsAReplayFromTheProfile() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        playedGame(bob, otherPlayer("key-carl", "Carl"));
        // Opens the profile by id directly rather than through the lobby's player list.
        Profile.start(lobby, bob.getGuid());
        Profile profile = open(lobby, Profile.class);
        choose(lastHeaderItem(profile), 1); // Games
        ListView games = list(profile, R.string.tag_frag_profile_games);
        waitUntil("Bob's game", () -> rows(games, R.id.txt_listrow_game_names).size() == 1);
        // A row built with no recycled view has the adapter's click handling, so clicking its time
        // field starts the replay.
        games.getAdapter().getView(0, null, games).findViewById(R.id.txt_listrow_game_time).performClick();

        // The replay runs in the multiplayer game screen as a spectated game.
        GameActMP replay = startScreen(profile, GameActMP.class);
        assertEquals(GameType.SPECTATE, replay.game.gameType);
        String end = replay.getString(R.string.game_spectate_game_end);
        // The replay is finished when the dialog with the end-of-game text is showing.
        waitUntil("the end", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null
                && end.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString()));
        // The history holds the played game's two moves in order: first the cue ball placement,
        // then the shot.
        GameMove.PowerMove placed = (GameMove.PowerMove) replay.game.history.get(0);
        GameMove.ShotMove shot = (GameMove.ShotMove) replay.game.history.get(1);
        // The placement at (17.15, 52) and the shot's x, y and dx of 0, 1 and 0.1 match the moves
        // the make-15 test below plays.
        assertEquals(List.of(17.15f, 52f, 0f, 1f, 0.1f), List.of(placed.x, placed.y, shot.x, shot.y, shot.dx));
    }

    @Test
    public void buddiesAndIgnoredAreAddedByNameAndRemovedFromTheMenu() throws Exception {
        Lobby lobby = openLobby();
        otherPlayer("key-bob", "Bob");
        shadowOf(lobby).clickMenuItem(R.id.menu_item_mp_buddies);
        Buddies buddies = open(lobby, Buddies.class);
        // The same steps run on the buddy tab (0) and the ignore tab (1), with that tab's list and
        // add item.
        for (int tab = 0; tab < 2; tab++) {
            if (tab == 1) {
                choose(lastHeaderItem(buddies), 1); // Ignore
            }
            ListView list = list(buddies, tab == 0 ? R.string.tag_frag_buddies : R.string.tag_frag_ignore);
            shadowOf(buddies).clickMenuItem(tab == 0 ? R.id.menu_item_buddy_add : R.id.menu_item_ignore_add);
            // The check below that the list holds exactly one row also shows that an empty name
            // adds nobody.
            textInput(buddies, ""); // nobody
            shadowOf(buddies).clickMenuItem(tab == 0 ? R.id.menu_item_buddy_add : R.id.menu_item_ignore_add);
            // Lower-case "bob" finds the player, and the list shows his name as the server has it.
            textInput(buddies, "bob");
            waitUntil("Bob listed", () -> rows(list, R.id.txt_listrow_buddy_name).equals(List.of("Bob")));
            if (tab == 0) { // the ignore list shows no status until it changes
                waitUntil("Bob's status", () -> rows(list, R.id.txt_listrow_buddy_status).equals(List.of("READY")));
            }

            longPress(list, 0);
            // Remove sits at a different position in the two long-press menus.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tab == 0 ? 1 : 0); // remove
            waitUntil("Bob removed", () -> list.getAdapter().getCount() == 0);
        }
    }

    @Test
    public void mailFromTheOtherPlayerShowsInTheInboxAndThreadAndIsAnsweredAndMarkedAsSpam() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        // Registered before the app answers, so the answer is counted as a new mail at the other
        // player.
        List<Long> bobsMail = newMails(bob);
        // Sent as a raw command; the body is escaped because it holds a colon, the command's
        // separator, while "Rematch?" below has none and goes as is.
        bob.send("mail:send:new:" + lobby.server.getGuid() + ":" + TextFilter.escape("Hi: a game?"));

        // A new mail puts the mail icon into the first header item.
        waitUntil("new-mail icon", () -> {
            ImageView icon = header(lobby).getChildAt(0).findViewById(R.id.image);
            return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_mail;
        });
        header(lobby).getChildAt(0).performClick();
        ListView inbox = list(lobby, R.string.tag_frag_mail);
        // The selection footer and its buttons sit in the list's parent, not in the list itself.
        View inboxView = (View) inbox.getParent();
        // A real inbox row has a name view; an empty inbox still yields a row without one, as the
        // later empty check relies on.
        waitUntil("inbox row", () -> inbox.getAdapter().getCount() == 1
                && inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.txt_name) != null);
        assertEquals(List.of("Bob"), rows(inbox, R.id.txt_name));
        assertEquals(List.of("Hi: a game?"), rows(inbox, R.id.txt_message));

        View row = inbox.getAdapter().getView(0, null, inbox);
        // Tapping the row opens the thread.
        tap(row, 1, 1);
        MailActivity thread = open(lobby, MailActivity.class);
        waitUntil("thread", () -> rows(list(thread), R.id.txt_message).equals(List.of("Hi: a game?")));
        header(thread).getChildAt(0).performClick(); // Respond
        MailEditorActivity editor = open(thread, MailEditorActivity.class);
        sendMail(editor, "Sure, in 5");
        waitUntil("editor closed", editor::isFinishing);
        waitUntil("answer at Bob", () -> bobsMail.size() == 1);
        // The thread lists the first mail and then the answer, oldest first.
        waitUntil("answer in the thread", () -> rows(list(thread), R.id.txt_message).equals(List.of("Hi: a game?", "Sure, in 5")));

        // SPAM on both threads: they go, the sender is ignored
        bob.send("mail:send:new:" + lobby.server.getGuid() + ":Rematch?");
        // Each inbox row shows its thread's latest message, newest thread first: the new thread's
        // "Rematch?", then the first thread ending with the answer.
        waitUntil("both threads", () -> rows(inbox, R.id.txt_message).equals(List.of("Rematch?", "Sure, in 5")));
        for (int i = 0; i < 2; i++) {
            // An up event on each row's checkbox selects that thread.
            touch(inbox.getAdapter().getView(i, null, inbox).findViewById(R.id.cb_select), MotionEvent.ACTION_UP, 1, 1);
        }
        // The footer shows while threads are selected and hides once the action is done.
        assertEquals(View.VISIBLE, inboxView.findViewById(R.id.footer).getVisibility());
        inboxView.findViewById(R.id.btn_spam).performClick();
        assertEquals(View.GONE, inboxView.findViewById(R.id.footer).getVisibility());
        assertEquals(lobby.getString(R.string.ignore_added), ShadowToast.getTextOfLatestToast());
        waitUntil("inbox empty", () -> inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.txt_name) == null);
        // List -2 holds the ignored players, as the check below shows.
        List<ListEntry> ignored = entries(lobby.server, -2);
        waitUntil("Bob ignored", () -> ignored.size() == 1 && ignored.get(0).getId() == bob.getGuid());
    }

    /** A mail from an ignored player is dropped and nothing else changes: once he is off the list, his next mail is in the inbox. */
    @Test
    public void mailAfterTheIgnoreIsRemovedShowsInTheInbox() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        // A copy-on-write list so the callback can add while the test thread reads its size.
        List<Long> sent = new CopyOnWriteArrayList<>();
        bob.addMailListener(new MailListener() {
            public void onMailSent(long to, long mailId, int folder) {
                // Each confirmation the other player receives for a sent mail is recorded.
                sent.add(mailId);
            }

            public void onNewMail(long mailId) {
            }
        });
        String toApp = "mail:send:new:" + lobby.server.getGuid() + ":";
        List<ListEntry> ignored = entries(lobby.server, -2);
        // Ignoring is set straight on the app's server connection, without the buddy screen.
        lobby.server.addIgnore(bob.getGuid());
        waitUntil("Bob ignored", () -> ignored.size() == 1);
        bob.send(toApp + "Hello?");
        // The sender still gets a sent confirmation for the dropped mail.
        waitUntil("dropped mail answered", () -> sent.size() == 1);
        lobby.server.removeIgnore(bob.getGuid());
        waitUntil("Bob no longer ignored", ignored::isEmpty);

        // The inbox is opened only after the ignore is lifted, so the dropped mail would show
        // there if it had been kept.
        ListView inbox = tab(lobby, 4, R.string.tag_frag_mail).findViewById(R.id.list);
        bob.send(toApp + "Now?");
        waitUntil("Bob's mail in the inbox", () -> inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.txt_message) != null
                && rows(inbox, R.id.txt_message).equals(List.of("Now?")));
    }

    /** Two mails that come at once show one mail icon, which goes when tapped. */
    @Test
    public void twoMailsAtOnceShowOneMailIcon() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        // The header's item count before any mail, to compare with after.
        int items = header(lobby).getChildCount();
        List<Long> notices = newMails(lobby.server);
        for (String body : new String[] {"One", "Two"})
            bob.send("mail:send:new:" + lobby.server.getGuid() + ":" + body);
        // both notices reach the app before the main looper runs the icon's posts
        for (int i = 0; i < 500 && notices.size() < 2; i++)
            Thread.sleep(20);
        // Only now are the icon's posted updates run, all at once.
        shadowOf(Looper.getMainLooper()).idle();
        // Two notices add a single item, not two.
        assertEquals(items + 1, header(lobby).getChildCount());
        header(lobby).getChildAt(0).performClick();
        // Tapping the icon removes it, back to the count before the mails.
        assertEquals(items, header(lobby).getChildCount());
    }

    /** The mail icon on one's own profile: the mail to oneself is sent like any other, so the editor closes. */
    @Test
    public void mailToOneselfClosesTheEditor() throws Exception {
        Lobby lobby = openLobby();
        shadowOf(lobby).clickMenuItem(R.id.menu_item_mp_profile);
        Profile profile = open(lobby, Profile.class);
        // One's own profile also has the mail item in its header.
        header(profile).getChildAt(0).performClick(); // mail
        MailEditorActivity editor = open(profile, MailEditorActivity.class);
        sendMail(editor, "Note to self");
        waitUntil("editor closed on mail:sent", editor::isFinishing);
    }

    @Test
    public void makeFifteenReplayIsSubmittedFromTheWinDialog() throws Exception {
        // A single-player game started from the main screen, without the online lobby.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        PoolGameLauncher.startSinglePlayer(main, GameType.SP_ONE_PLAYER, Game.BillardType.MAKE15, 0);
        // The running game is held by the application, which is a PoolContext.
        PoolContext ctx = (PoolContext) RuntimeEnvironment.getApplication();
        Game game = ctx.getGame();
        // placeWhite returns true when the cue ball may be placed there.
        assertTrue(game.placeWhite(new Vect(17.15f, 52f)));
        game.makeMove(new Vect(0, 1), 0.1f, new Vect(0, 0));
        // The shot is only recorded as finished once the table is no longer in motion.
        waitUntil("balls stopped", () -> game.getTable().status != Table.TableStatus.MOTION);
        // Two history entries: the placement and the shot, which make up the replay submitted
        // below.
        assertEquals(2, game.history.size());

        // The win dialog is opened as a loss that offers submitting.
        WinDialog dialog = Robolectric.buildActivity(WinDialog.class,
                new Intent(main, WinDialog.class).putExtra("win", false).putExtra("submit", true)).setup().get();
        dialog.findViewById(R.id.btn_submit).performClick();
        // The dialog finishes once the server answers the submission.
        waitUntil("re:submitted", dialog::isFinishing);

        // the stand-in played the replay through and lists it with the Make 15 games
        List<ListEntry> listed = entries(otherPlayer("key-viewer", "Viewer"), 102 + Game.BillardType.MAKE15.toInt());
        waitUntil("replay scored", () -> listed.size() == 1);
        // The listed entry keeps the single-player game type it was played with.
        assertEquals(GameType.SP_ONE_PLAYER, ((GameInfoPkg) listed.get(0)).mGameType);
    }
}

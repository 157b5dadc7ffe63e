/*
 * Runs the start menu. It binds the menu buttons, icons and three MenuSelector widgets from the
 * layout, then sends every click through one onClick that compares the clicked view with each
 * stored field. Two LinearLayouts act as pages and are switched by showMenuState, while menuState
 * records which one is shown so the back key can return from the single-player page to home. When
 * Start is pressed, the selector indices become a billiard type, a GameType and a bot strength,
 * and onSelected keeps the player and strength selectors matched to the chosen game type.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.game.Game;
import com.zallevia.general.AppUtils;
import com.zallevia.general.VersionHandler;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.activity.ConnectDialog;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.pool.highscore.Highscore;
import com.zallevia.pool.menu.MenuSelector;
import com.zallevia.pool.menu.SelectorListener;
import com.zallevia.pool.tutorial.Tutorial;

public class Main extends Activity implements View.OnClickListener, SelectorListener {

    /**
     * Which of the two menu pages is visible; only HOME lets the back key leave the app.
     */
    private enum MenuState {
        HOME, SINGLEPLAYER
    }

    /**
     * Position matters: onClick maps index 0 to a two-player game (or one player for MAKE 15) and
     * index 1 to the bot game.
     */
    private static final String[] playerModes = {"PLAYER VS. PLAYER", "PLAYER VS. BOT"};
    /**
     * Indices 0, 1 and 2 become bot strength 1, 2 and 3 in onClick.
     */
    private static final String[] difficulties = {"EASY", "MEDIUM", "HARD"};
    /**
     * The order must match the switch in onClick (0 eight-ball, 1 nine-ball, 2 MAKE 15) and the
     * case 2 test in onSelected.
     */
    private static final String[] gameTypes = {"8 BALL", "9 BALL", "MAKE 15"};

    /**
     * Cast from getApplicationContext in onCreate, which throws ClassCastException unless the
     * application object is a PoolContext.
     */
    private PoolContext poolContext;
    /**
     * Created in onCreate on the main thread and passed to each Achievements.unlock call.
     */
    private Handler handler;

    // Layouts
    private Activity activity;
    private LinearLayout homeLayout, singlePlayerLayout;
    /**
     * Changed only by showMenuState, so it always names the page that method last made visible;
     * onKeyDown reads it.
     */
    private MenuState menuState = MenuState.HOME;

    // Buttons
    private Button singlePlayerButton;
    private Button multiplayerButton;
    private Button rulesButton;
    private Button achievementsButton;
    private Button highscoreButton;
    private Button startButton;
    private ImageView facebookImage;
    private ImageView twitterImage;
    private ImageView mailImage;
    private TextView upgradeText;

    // Single player settings
    private MenuSelector gameTypeSelector;
    private MenuSelector playerSelector;
    private MenuSelector strengthSelector;

    /**
     * Set while a ConnectDialog for the highscore list or the lobby exists, and cleared by the
     * dialog's onDismissed; both buttons share it.
     */
    private ConnectDialog pendingDialog;
    private Typeface typeface;

    /**
     * Views must be looked up before fonts, listeners and selector values are applied, since each
     * later step dereferences them. This activity is the single click listener for all ten views
     * and the selector listener for all three selectors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        activity = this;
        poolContext = (PoolContext) getApplicationContext();
        handler = new Handler();

        // Typefaces
        typeface = Typeface.createFromAsset(getAssets(), "fonts/gil_ub.ttf");

        homeLayout = (LinearLayout) findViewById(R.id.lay_menu_home);
        singlePlayerLayout = (LinearLayout) findViewById(R.id.lay_menu_singleplayer);
        multiplayerButton = (Button) findViewById(R.id.btn_menu_mp);
        singlePlayerButton = (Button) findViewById(R.id.btn_menu_sp);
        startButton = (Button) findViewById(R.id.btn_menu_sp_start);
        highscoreButton = (Button) findViewById(R.id.btn_menu_sp_hscore);
        rulesButton = (Button) findViewById(R.id.btn_menu_rules);
        achievementsButton = (Button) findViewById(R.id.btn_menu_achiev);
        upgradeText = (TextView) findViewById(R.id.txt_upgrade);
        facebookImage = (ImageView) findViewById(R.id.img_facebook);
        twitterImage = (ImageView) findViewById(R.id.img_twitter);
        mailImage = (ImageView) findViewById(R.id.img_mail);

        // Set fonts
        multiplayerButton.setTypeface(typeface);
        singlePlayerButton.setTypeface(typeface);
        startButton.setTypeface(typeface);
        highscoreButton.setTypeface(typeface);
        rulesButton.setTypeface(typeface);
        achievementsButton.setTypeface(typeface);

        // Set listeners
        multiplayerButton.setOnClickListener(this);
        singlePlayerButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        highscoreButton.setOnClickListener(this);
        rulesButton.setOnClickListener(this);
        achievementsButton.setOnClickListener(this);
        facebookImage.setOnClickListener(this);
        twitterImage.setOnClickListener(this);
        mailImage.setOnClickListener(this);
        upgradeText.setOnClickListener(this);

        // Change text if pro version
        if (getPackageName().equals("com.zallevia.poolpro")) {
            upgradeText.setText("Pro version");
        }

        // Configure menu elements
        gameTypeSelector = (MenuSelector) findViewById(R.id.sel_menu_gametype);
        gameTypeSelector.setValues(gameTypes);
        gameTypeSelector.setSelectorListener(this);

        playerSelector = (MenuSelector) findViewById(R.id.sel_menu_plyer);
        playerSelector.setValues(playerModes);
        playerSelector.setSelectorListener(this);

        strengthSelector = (MenuSelector) findViewById(R.id.sel_menu_botstrength);
        strengthSelector.setValues(difficulties);
        strengthSelector.setSelectorListener(this);

        // Set default values
        gameTypeSelector.setSelectedIndex(0);

        // Count startups
        SharedPreferences prefs = poolContext.getSharedPreferences("prefs_mp", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // A missing key reads as 0, so the first launch stores 1; commit writes synchronously
        // before the achievement test below.
        int count = prefs.getInt("count_launch", 0);
        count++;
        editor.putInt("count_launch", count);
        editor.commit();

        PoolLog.logDebug("Main: started " + count + " times, " + poolContext.getPackageName());
        // The test is >= rather than ==, so unlock is called again on every launch from the 100th
        // on.
        if (count >= 100) {
            Achievements.unlock(poolContext, Achievements.Achiev.GAME_APP_START, handler);
        }

        // Start tutorial after first install
        if (VersionHandler.isFirstInstall(poolContext) && savedInstanceState == null) {
            Intent tut = new Intent(this, Tutorial.class);
            tut.putExtra("tutid", new int[]{0, 1, 2, 3});
            startActivityForResult(tut, 1);
        } else if (VersionHandler.checkVersionUpdated(poolContext) && savedInstanceState == null) {
            Intent tut = new Intent(this, Tutorial.class);
            tut.putExtra("tutid", new int[]{1});
            startActivityForResult(tut, 1);
        }
    }

    /**
     * Back on the single-player page returns to home and consumes the key. Back on home kills the
     * whole process instead of only finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuState != MenuState.HOME) {
                showMenuState(MenuState.HOME);
                handled = true;
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());

                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Unknown items return false so the platform can apply its default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_main_pref:
                Preferences.start(activity);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Each branch compares v by identity with one stored view, so at most one branch matches a
     * click.
     */
    @Override
    public synchronized void onClick(View v) {
        // Launch new single player game
        if (v == startButton) {
            // These defaults are overwritten by the switches below. Any index outside the label
            // arrays falls back to eight-ball, two players and strength 1.
            Game.BillardType billardType = null;
            GameType gameType = null;
            int botStrength = 1;

            switch (gameTypeSelector.getSelectedIndex()) {
                case 0:
                    billardType = Game.BillardType.BALL8;
                    break;
                case 1:
                    billardType = Game.BillardType.BALL9;
                    break;
                case 2:
                    billardType = Game.BillardType.MAKE15;
                    break;
                default:
                    billardType = Game.BillardType.BALL8;
                    break;
            }

            // With MAKE 15 the player selector holds only "ONE PLAYER" at index 0, which maps to
            // SP_ONE_PLAYER here.
            switch (playerSelector.getSelectedIndex()) {
                case 0:
                    gameType = billardType == Game.BillardType.MAKE15 ? GameType.SP_ONE_PLAYER : GameType.SP_TWO_PLAYERS;
                    break;
                case 1:
                    gameType = GameType.SP_BOT;
                    break;
                default:
                    gameType = GameType.SP_TWO_PLAYERS;
                    break;
            }

            // For example, MEDIUM at index 1 gives botStrength 2. A strength is passed even when
            // the game is not against the bot.
            switch (strengthSelector.getSelectedIndex()) {
                case 0:
                    botStrength = 1;
                    break;
                case 1:
                    botStrength = 2;
                    break;
                case 2:
                    botStrength = 3;
                    break;
                default:
                    botStrength = 1;
                    break;
            }
            PoolGameLauncher.startSinglePlayer(activity, gameType, billardType, botStrength);
        }

        // Launch highscore list
        if (v == highscoreButton) {
            // The intent is handed to a ConnectDialog instead of being started directly.
            Intent i = Highscore.createIntent(this, false);
            // pendingDialog is shared with the multiplayer branch, so while either dialog exists,
            // neither button creates another.
            if (pendingDialog == null) {
                pendingDialog = new ConnectDialog(this, poolContext, i) {
                    @Override
                    public void onAuthenticated() {
                    }

                    @Override
                    public void onDismissed() {
                        pendingDialog = null;
                    }
                };
            }
        }

        // Show single player options
        if (v == singlePlayerButton) {
            showMenuState(MenuState.SINGLEPLAYER);
        }

        // Multiplayer button pressed
        if (v == multiplayerButton) {
            Intent i = new Intent(this, Lobby.class);
            // The current time as an extra makes each Lobby intent differ from the one before.
            i.putExtra("ud", System.currentTimeMillis());

            if (pendingDialog == null) {
                pendingDialog = new ConnectDialog(this, poolContext, i) {
                    @Override
                    public void onAuthenticated() {
                    }

                    @Override
                    public void onDismissed() {
                        pendingDialog = null;
                    }
                };
            }
        }

        // Achievements button pressed
        if (v == achievementsButton) {
            // Local achievements
            Intent i = new Intent(activity, Achievements.class);
            startActivity(i);
        }

        // Rules button
        if (v == rulesButton) {
            Intent i = new Intent(activity, RulesAct.class);
            startActivity(i);
        }

        // Image click - facebook
        if (v == facebookImage) {
            Uri uri = Uri.parse("http://www.facebook.com/pages/Example-Page/000000000000000");
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            // The timestamp extra makes each view intent distinct. The chooser lets the user pick
            // the app, and FLAG_ACTIVITY_NEW_TASK lets the chosen app start in its own task.
            in.putExtra("unique_data", System.currentTimeMillis());
            Intent chtr = Intent.createChooser(in, "Facebook page");
            chtr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chtr);
        }

        // Image click - twitter
        if (v == twitterImage) {
            Uri uri = Uri.parse("http://twitter.com/ExampleDev");
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            in.putExtra("unique_data", System.currentTimeMillis());
            Intent chtr = Intent.createChooser(in, "Twitter");
            chtr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chtr);
        }

        // Image click - email
        if (v == mailImage) {
            // Unlock feature request achievement
            Achievements.unlock(poolContext, Achievements.Achiev.GAME_FEATURE_REQ, handler);

            // Send mail
            Intent in = new Intent(android.content.Intent.ACTION_SEND);
            // The version code goes into the subject, so code 42 gives Pool feedback (42).
            String subject = "Pool feedback (" + AppUtils.getVersionCode(poolContext) + ")";
            in.setType("plain/text");
            in.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            in.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            in.putExtra(android.content.Intent.EXTRA_TEXT, "Replace this text or you email will " +
                    "not reach my inbox! Thanks, Alex");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chtr = Intent.createChooser(in, "Send mail");
            chtr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chtr);
        }

        // Upgrade button
        if (v == upgradeText) {
            Uri uri = Uri.parse("market://details?id=com.zallevia.poolpro");
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            in.putExtra("unique_data", System.currentTimeMillis());
            Intent chtr = Intent.createChooser(in, "Ad free version");
            chtr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chtr);
        }
    }

    /**
     * Request code 1 is the tutorial started in onCreate. RESULT_OK records the install through
     * VersionHandler.markInstalled; any other result finishes this menu. Other request codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Result from tutorial
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                VersionHandler.markInstalled(poolContext);
            } else {
                // If the tutorial was canceled, quit app
                finish();
            }
        }
    }

    /**
     * Called when a selector's choice changes. The position argument is ignored and the selector's
     * own index is read instead.
     */
    @Override
    public void onSelected(MenuSelector sel, int position) {
        if (sel == gameTypeSelector) {
            switch (gameTypeSelector.getSelectedIndex()) {
                // MAKE 15 replaces the player labels with a single entry and disables both the
                // player and strength selectors.
                case 2:
                    playerSelector.setEnabled(false);
                    playerSelector.setValues(new String[]{"ONE PLAYER"});
                    strengthSelector.setEnabled(false);
                    break;
                // Other game types restore the two player labels and reset to index 0. The
                // strength selector is not touched here, so it changes only on a later change of
                // the player selector.
                default:
                    playerSelector.setEnabled(true);
                    playerSelector.setValues(playerModes);
                    playerSelector.setSelectedIndex(0);
                    break;
            }
        }

        if (sel == playerSelector) {
            switch (playerSelector.getSelectedIndex()) {
                // Bot strength applies only to PLAYER VS. BOT at index 1.
                case 1:
                    strengthSelector.setEnabled(true);
                    break;
                default:
                    strengthSelector.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * The only place that changes menuState, so the visible layout and the back-key logic stay in
     * step.
     */
    private void showMenuState(MenuState state) {
        switch (state) {
            case HOME:
                homeLayout.setVisibility(View.VISIBLE);
                singlePlayerLayout.setVisibility(View.GONE);
                break;
            case SINGLEPLAYER:
                homeLayout.setVisibility(View.GONE);
                singlePlayerLayout.setVisibility(View.VISIBLE);
                break;
        }
        menuState = state;
    }
}

package com.obnolio.luek.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.luek.Host;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.view.BackgroundSoundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import luek.yins.updater.support.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The running band (paket1/3_laufband) and the countdown quiz (paket1/4_countdown), played from the
 * package menu as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimedTasksTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Frames follow the clock, as on a device, instead of each animation running out at once.
        ShadowChoreographer.setPaused(true);
        // The content folder under stubs serves as the app's content, and the same folder supplies
        // the reference graphics that count() compares against.
        host = new Host(new File("stubs/content"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void bandWithTheSeenTilesMarkedScoresAllAndTapReturnsToMenu() {
        LaufendesBandActivity band = openTask("Was fährt vorbei?", LaufendesBandActivity.class);
        ViewGroup layout = band.findViewById(R.id.laufendesbandLayout);
        // A look at the help during the solution starts a new round; the old grid takes no touches.
        View oldTile = watchBand(layout).get(0);
        // The place is taken before the help visit, so the tap below goes to where the old tile
        // was on screen and reaches whatever lies there now.
        int[] oldPlace = new int[2];
        oldTile.getLocationInWindow(oldPlace);
        visitHelp(band);
        tap(layout, oldPlace[0] + oldTile.getWidth() / 2f, oldPlace[1] + oldTile.getHeight() / 2f);
        assertEquals(0, count(layout, "Icon_Gesehen"));
        for (View tile : watchBand(layout)) {
            tap(tile);
        }
        tap(find(layout, "Kontrollieren"));
        // The check's animation has to run out before its marks can be counted.
        host.run(4000);
        assertEquals(3, count(layout, "Icon_Korrekt"));
        assertEquals(0, count(layout, "Icon_Falsch") + count(layout, "Icon_WaereRichtigGewesen"));
        tap(layout);
        assertBackInPackageMenu();
    }

    @Test
    public void bandWithUnseenTilesMarkedShowsMistakesAndBackReturnsToMenu() {
        LaufendesBandActivity band = openTask("Was fährt vorbei?", LaufendesBandActivity.class);
        ViewGroup layout = band.findViewById(R.id.laufendesbandLayout);
        List<View> seen = watchBand(layout);
        List<View> unseen = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Tiles are told from other children by having the width of a seen tile; any of them
            // not seen is an unseen one.
            if (child.getWidth() == seen.get(0).getWidth() && !seen.contains(child)) {
                unseen.add(child);
            }
        }
        assertEquals(3, unseen.size());
        // A second touch takes the mark off again; a fourth mark is not taken.
        tap(seen.get(0));
        tap(seen.get(0));
        for (View tile : unseen) {
            tap(tile);
        }
        tap(seen.get(1));
        // Three marks remain: the three unseen tiles. The first seen tile was taken off again, and
        // the second seen tile would have been a fourth mark.
        assertEquals(3, count(layout, "Icon_Gesehen"));
        tap(find(layout, "Kontrollieren"));
        host.run(4000);
        // Each of the three unseen marks is wrong, and each of the three seen tiles shows as
        // missed.
        assertEquals(3, count(layout, "Icon_Falsch"));
        assertEquals(3, count(layout, "Icon_WaereRichtigGewesen"));
        assertEquals(0, count(layout, "Icon_Korrekt"));
        pressBack(band);
        assertBackInPackageMenu();
    }

    @Test
    public void countdownAnsweredRightReachesScoreAndTapReturnsToMenu() {
        CountdownActivity countdown = openCountdown();
        ViewGroup layout = countdown.findViewById(R.id.countDownLayout);
        // Each look at the help lays out a new board; no answer may show up twice on it.
        for (int i = 0; i < 5; i++) {
            visitHelp(countdown);
        }
        List<View> answers = startCountdown(layout);
        List<String> shown = new ArrayList<>();
        for (View answer : answers) {
            // A picture is told apart by its pixel at (24, 24), so two pictures that share that
            // pixel would count as the same answer.
            String look = answer instanceof TextView ? ((TextView) answer).getText().toString()
                    : Integer.toHexString(((BitmapDrawable) answer.getBackground()).getBitmap().getPixel(24, 24));
            assertTrue(look + " twice", !shown.contains(look));
            shown.add(look);
        }
        for (View answer : answers) {
            // The answer is given only once the item is falling; answering earlier would not apply
            // to it.
            waitUntilFalling(answer);
            tap(find(layout, isRound(answer) ? "Ja" : "Nein"));
        }
        // Six right answers give the 60 points asserted below, once the round has run out.
        host.run(20000);
        List<String> texts = Host.texts(layout);
        assertTrue(texts.toString(), texts.contains("Punktzahl: 60"));
        tap(layout);
        assertBackInPackageMenu();
    }

    @Test
    public void countdownAnsweredWrongMarksMistakeAndBackReturnsToMenu() throws Exception {
        CountdownActivity countdown = openCountdown();
        ViewGroup layout = countdown.findViewById(R.id.countDownLayout);
        // A background as big as the board needs no scaling and still draws.
        Bitmap board = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        // The file is written at the hash the app keeps for that path, so the app loads it as the
        // stored background.
        try (FileOutputStream out = new FileOutputStream(Config.STORAGE_ROOT
                + countdown.helper.hashForLocalPath("graphics/controller/Countdown_SpielHintergrund.png"))) {
            board.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The help visit lays out a new board, which loads the background just written.
        visitHelp(countdown);
        Host.screenshot(layout, new File("target/screens/countdown-board.png"));
        // Start pressed, the finger dragged off it and lifted there: the round does not start.
        dragOff(find(layout, "Start"));
        // find() throws unless Start is still visible, which shows that the round did not start.
        find(layout, "Start");
        View first = startCountdown(layout).get(0);
        waitUntilFalling(first);
        // The opposite answer is given, so that exactly one mistake is marked.
        tap(find(layout, isRound(first) ? "Nein" : "Ja"));
        host.run(300);
        assertEquals(1, count(layout, "Punkt_Falsch"));
        assertEquals(0, count(layout, "Punkt_Korrekt"));
        pressBack(countdown);
        assertBackInPackageMenu();
    }

    @Test
    public void soundPlayedInTheBackgroundReleasesItsPlayerWhenDone() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runnable::run executes the task on this thread, so the player exists before the clock
        // runs.
        new BackgroundSoundTask().executeOnExecutor(Runnable::run, activity, Uri.fromFile(new File("stubs/content/sounds/buttons/blopp.mp3")));
        host.run(500);
        // A MediaPlayer enters END only through release().
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** From the start of the app through the free package's menu to the task with the title. */
    private <T extends Activity> T openTask(String title, Class<T> type) {
        ImageListActivity main = host.startToMainMenu();
        host.run(500);
        Host.click((ListView) main.findViewById(R.id.image_list_view), "Erste Schritte");
        ListMenuActivity menu = focus(ListMenuActivity.class, 60000);
        Host.click((ListView) menu.findViewById(R.id.menuList), title);
        return focus(type, 10000);
    }

    private CountdownActivity openCountdown() {
        InstructionActivity instruction = openTask("Rund oder nicht?", InstructionActivity.class);
        tap(instruction.findViewById(R.id.start_image_button));
        return focus(CountdownActivity.class, 10000);
    }

    /** Runs until an activity of the type shows with its window focused (the host gives the focus). */
    private <T extends Activity> T focus(Class<T> type, long maxMillis) {
        // The extra 500 ms lets the focus change and the opening animations settle before the test
        // touches anything.
        T activity = host.runUntil(type, maxMillis);
        host.run(500);
        return activity;
    }

    /**
     * Sends the window-focus change the system would send when another window covers or uncovers
     * the activity.
     */
    private void focus(Activity activity, boolean hasFocus) {
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(hasFocus);
        host.run(500);
    }

    /** Opens the help from the task's header and goes back to the task. */
    private void visitHelp(Activity task) {
        tap(task.findViewById(R.id.help_button));
        // The focus is taken from the task before the help is awaited, in the order a device would
        // report it.
        focus(task, false);
        InstructionActivity help = focus(InstructionActivity.class, 5000);
        // The help is told by the task's simple class name which task opened it.
        assertEquals(task.getClass().getSimpleName(), help.getIntent().getStringExtra("caller"));
        pressBack(help);
        // The task's window gets its focus back only once the task is current again.
        host.runUntil(task.getClass(), 5000);
        focus(task, true);
    }

    /** Starts the band and watches it: returns the tiles that passed, once the grid has settled. */
    private List<View> watchBand(ViewGroup layout) {
        List<View> seen = new ArrayList<>();
        // Child 0 is skipped. Before the start, every other child that is not text is one of the
        // tiles that will pass.
        for (int i = 1; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof TextView)) {
                seen.add(layout.getChildAt(i));
            }
        }
        assertEquals(3, seen.size());
        tap(find(layout, "Start"));
        // 25 seconds covers the whole run of the band and the settling of the grid.
        host.run(25000);
        // "0 von 3" shows that the grid is up and that nothing has been marked yet.
        assertTrue(Host.texts(layout).contains("Du hast 0 von 3 Plättchen markiert."));
        return seen;
    }

    /** The answers in the order they fall (the order they were laid out), after a tap on Start. */
    private List<View> startCountdown(ViewGroup layout) {
        List<View> answers = new ArrayList<>();
        // Children 1 to 6 are the six answers in the order they were laid out; child 0 is not one
        // of them.
        for (int i = 1; i <= 6; i++) {
            answers.add(layout.getChildAt(i));
        }
        tap(find(layout, "Start"));
        return answers;
    }

    private void waitUntilFalling(View answer) {
        // A translation of 100 px counts as falling. The check polls every 50 ms and gives up
        // after 5000 ms, that is after 100 polls.
        for (int t = 0; answer.getTranslationY() < 100; t += 50) {
            assertTrue("answer does not fall", t < 5000);
            host.run(50);
        }
    }

    /** What the user sees: the words Ball and Rad, and the pictures whose corners stay empty. */
    private static boolean isRound(View answer) {
        if (answer instanceof TextView) {
            String word = ((TextView) answer).getText().toString();
            return word.equals("Ball") || word.equals("Rad");
        }
        Bitmap picture = ((BitmapDrawable) answer.getBackground()).getBitmap();
        // The corner is sampled a fifth of the way in; for a 100×100 picture that is pixel (20,
        // 20).
        int corner = picture.getPixel(picture.getWidth() / 5, picture.getHeight() / 5);
        return Color.alpha(corner) == 0 || corner == Color.WHITE;
    }

    /** How many images of the layout show the controller graphic of that name. */
    private static int count(ViewGroup layout, String graphic) {
        Bitmap wanted = BitmapFactory.decodeFile("stubs/content/graphics/controller/" + graphic + ".png");
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Only ImageViews that hold a BitmapDrawable are compared, and sameAs compares their
            // pixels.
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                    && wanted.sameAs(((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap())) {
                count++;
            }
        }
        return count;
    }

    private void assertBackInPackageMenu() {
        ListMenuActivity menu = focus(ListMenuActivity.class, 5000);
        assertEquals("paket1/", menu.getIntent().getStringExtra("path"));
        assertTrue(Host.texts(menu.getWindow().getDecorView()).contains("Was fährt vorbei?"));
    }

    private void pressBack(Activity activity) {
        // Back acts on the release of the key after its press, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Touches the middle of the view on the screen, as a finger would. */
    private void tap(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        tap(view, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f);
    }

    private void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The touch goes to the root view at window coordinates, so whatever lies on top at that
        // point receives it, as it would under a finger.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release comes 50 ms after the press, which keeps the touch a short tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The time lets click handlers that were posted run before the test goes on.
        host.run(100);
    }

    /** Presses the middle of the view, drags the finger above the view and lifts it there. */
    private void dragOff(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, xy[1] + view.getHeight() / 2f, 0));
        // The finger moves to 10 px above the view's top edge, outside the view.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, xy[1] - 10, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, xy[1] - 10, 0));
        host.run(100);
    }

    private static View find(ViewGroup layout, String text) {
        // The search runs from the last child, so the topmost visible view with that text wins;
        // hidden views are skipped.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())
                    && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        throw new AssertionError("no " + text + " in " + Host.texts(layout));
    }
}

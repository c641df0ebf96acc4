/*
 * Plays tasks through the Host by sending real touch and key events to the window, then waiting
 * with polling loops that are bounded in real time. Tiles are identified by their bitmaps: move
 * tiles are matched against cells cut from a six-by-two grid of the task image, and choose
 * pictures against the files named in the task's info.json. Each test gets a new Host on the
 * shared content in setUp, which tearDown stops. A test that needs changed content stops that Host
 * before it builds one on a copy, so the first server is shut down first. Most helpers call
 * host.run or until, so they advance the app as they wait.
 */
package com.obnolio.luek.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.luek.Host;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.support.Appconfig;
import com.obnolio.luek.view.MoveableImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The move and choose tasks of the free package, played from the package menu through the
 * instruction screen to the revise step, the solved screen and back to the menu, with the screen
 * going dark for a moment on the way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileTasksTest {

    /**
     * Read as well as served: the tests decode the same images and JSON that the app loads, to
     * know the expected tiles and answers.
     */
    private static final File CONTENT = new File("stubs/content");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(CONTENT);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void moveTaskGoesBackToItsMenuAndIsSolvedAfterRevisingWrongDrops() throws Exception {
        // Back from a task first, to check it returns to the same package menu and that the task
        // can then be opened again.
        ListMenuActivity menu = packageMenu();
        MoveMeActivity task = start(menu, "Farben zuordnen", MoveMeActivity.class);
        task.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        task.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        menu = shown(ListMenuActivity.class);
        assertEquals("paket1/", menu.getIntent().getStringExtra("path"));

        MoveMeActivity moveMe = start(menu, "Farben zuordnen", MoveMeActivity.class);
        // The screen goes dark for a moment: the board is built afresh, once, with its pictures.
        flicker(moveMe);
        // A user matches each colour to its word; both rows are cut from the task's image.
        Bitmap image = BitmapFactory.decodeFile(new File(CONTENT, "tasks/paket1/1_zuordnen/aufgabe.png").getPath());
        // Movable tiles are the colours. Fixed tiles are the words, stored by the column of row 1
        // of the task image that they show.
        List<MoveableImageView> colours = new ArrayList<>();
        MoveableImageView[] words = new MoveableImageView[6];
        ViewGroup board = (ViewGroup) moveMe.findViewById(R.id.moveMelayout);
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof MoveableImageView) {
                MoveableImageView tile = (MoveableImageView) board.getChildAt(i);
                if (tile.isMoveAble()) {
                    colours.add(tile);
                } else {
                    words[column(image, 1, tile)] = tile;
                }
            }
        }
        assertEquals(6, colours.size());
        MoveableImageView first = colours.get(0), second = colours.get(1);
        // Saves where the first two colours start, so that revising can be checked to move them
        // back there.
        int[] home = {first.getLeft(), first.getTop(), second.getLeft(), second.getTop()};
        // Swaps the first two colours' targets, so that exactly these two drops are wrong. The
        // other four go onto their own words.
        drag(moveMe, first, words[column(image, 0, second)]);
        drag(moveMe, second, words[column(image, 0, first)]);
        for (MoveableImageView tile : colours.subList(2, 6)) {
            drag(moveMe, tile, words[column(image, 0, tile)]);
        }
        click(moveMe, "Prüfen");
        click(moveMe, "Verbessern");
        // The two swapped colours go back; the others stay on their words.
        until(() -> first.isMoveAble() && first.getLeft() == home[0] && first.getTop() == home[1]
                && second.getLeft() == home[2] && second.getTop() == home[3]);
        // After revising, the two returned colours go onto their own words, which leaves all six
        // right.
        drag(moveMe, first, words[column(image, 0, first)]);
        drag(moveMe, second, words[column(image, 0, second)]);
        click(moveMe, "Prüfen");
        assertSolved(moveMe);
    }

    @Test
    public void chooseTaskKeepsItsAnswersWhenTheScreenGoesDarkAndIsSolvedAfterRevisingAWrongAnswer()
            throws Exception {
        ChooseMeActivity task = start(packageMenu(), "Formen und Farben", ChooseMeActivity.class);
        // The questions with their pictures and answer flags, used by answer to find the right or
        // the wrong button.
        JSONArray tasks = new JSONObject(new String(Files.readAllBytes(
                new File(CONTENT, "tasks/paket1/2_auswaehlen/info.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("tasks");
        // The first answer is wrong and the rest are right, so the check offers revising for that
        // single question.
        answer(task, tasks, false);
        answer(task, tasks, true);
        answer(task, tasks, true);
        flicker(task);
        // After the screen goes dark, the board must still show this picture, so the state built
        // from the earlier answers has been kept.
        assertTrue(showsTile(task, "graphics/multiview/a3.png"));
        answer(task, tasks, true);
        answer(task, tasks, true);
        answer(task, tasks, true);
        // Waits for the revise button. After six answers with one wrong, the check shows it, and
        // the second dark moment must not lose it.
        until(() -> find(task.getWindow().getDecorView(), "Verbessern") != null);
        flicker(task);
        click(task, "Verbessern");
        // Only the wrongly answered question comes back, and answering it right solves the task.
        answer(task, tasks, true);
        assertSolved(task);
    }

    @Test
    public void moveTaskWithTwentyTilesChecksAllTwentyInItsPreview() throws Exception {
        File content = Host.copyOfContent(temp.newFolder("content"));
        File info = new File(content, "tasks/paket1/1_zuordnen/info.json");
        // Raises the task's tile count to twenty by replacing every "6" in its info.json.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)
                .replace("6", "20").getBytes(StandardCharsets.UTF_8));
        // Writes a blank 400 by 40 picture over the task image.
        ImageIO.write(new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB), "png",
                new File(content, "tasks/paket1/1_zuordnen/aufgabe.png"));
        host.stop();
        host = new Host(content);
        MoveMeActivity task = start(packageMenu(), "Farben zuordnen", MoveMeActivity.class);
        ViewGroup board = (ViewGroup) task.findViewById(R.id.moveMelayout);
        List<View> tiles = new ArrayList<>(), slots = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof MoveableImageView) {
                (((MoveableImageView) board.getChildAt(i)).isMoveAble() ? tiles : slots).add(board.getChildAt(i));
            }
        }
        assertEquals(20, tiles.size());
        for (int i = 0; i < 20; i++) {
            // Drags tile i onto slot i whether or not they match, because only the preview's size
            // and content are checked.
            drag(task, tiles.get(i), slots.get(i));
        }
        click(task, "Prüfen");
        GridLayout[] preview = new GridLayout[1];
        // Holds the grid in a one-element array so the lambda can hand it out. The wait lasts
        // until all twenty cells are in the preview.
        until(() -> (preview[0] = grid(board)) != null && preview[0].getChildCount() == 20);
        // The last cell also has a bitmap, so the preview did not stop after an earlier tile
        // count.
        assertNotNull(((BitmapDrawable) ((ImageView) preview[0].getChildAt(19)).getDrawable()).getBitmap());
    }

    /** Starts the app and opens the free package, as a new user does. */
    private ListMenuActivity packageMenu() {
        // Runs the app from its launcher activity to the main list before clicking, so each call
        // starts the app again.
        Host.click((ListView) host.startToMainMenu().findViewById(R.id.image_list_view), "Erste Schritte");
        return shown(ListMenuActivity.class);
    }

    /** Opens a task from the package menu through its instruction screen and its start button. */
    private <T extends TileActivity> T start(ListMenuActivity menu, String title, Class<T> type) {
        Host.click((ListView) menu.findViewById(R.id.menuList), title);
        InstructionActivity instruction = shown(InstructionActivity.class);
        // The instruction screen must name the task that was clicked.
        assertTrue(Host.texts(instruction.getWindow().getDecorView()).contains(title));
        instruction.findViewById(R.id.start_image_button).performClick();
        T task = shown(type);
        // A task is taken as ready once its solved art is loaded, which happens in the background
        // and takes real time.
        until(() -> task.solvedFrameImage != null);
        return task;
    }

    /**
     * The solved scene: the board's tiles turned to the letters of a solution word, the word's
     * preview and the solved art, whose tap leads back to the package menu.
     */
    private void assertSolved(TileActivity task) {
        List<MoveableImageView> turned = new ArrayList<>();
        ViewGroup board = (ViewGroup) task.findViewById(task.getBaseLayOutId());
        // Collects the turned tiles again on each poll until six are turned and the solved art is
        // attached to the window.
        until(() -> {
            turned.clear();
            for (int i = 0; i < board.getChildCount(); i++) {
                if (board.getChildAt(i) instanceof MoveableImageView && ((MoveableImageView) board.getChildAt(i)).isViewTurned()) {
                    turned.add((MoveableImageView) board.getChildAt(i));
                }
            }
            return turned.size() == 6 && task.solvedFrontView != null && task.solvedFrontView.isAttachedToWindow();
        });
        // Sorts the tiles top to bottom, then left to right, so that tile i lines up with letter i
        // of the solution word.
        turned.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        assertTrue(Arrays.asList(Appconfig.solutionTranslations[0]).contains(task.solutionTranslation));
        ViewGroup overlay = (ViewGroup) task.solvedFrontView.getParent();
        // The word's preview is taken as the last child of the overlay that holds the solved art.
        GridLayout preview = (GridLayout) overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals(6, preview.getChildCount());
        for (int i = 0; i < 6; i++) {
            // Each letter is loaded from a file named by its character.
            Bitmap letter = BitmapFactory.decodeFile(new File(CONTENT, "graphics/solutiontiles/"
                    + task.solutionTranslation.charAt(i) + ".png").getPath());
            assertTrue(((BitmapDrawable) ((ImageView) preview.getChildAt(i)).getDrawable()).getBitmap().sameAs(letter));
            assertTrue(letter.sameAs(((BitmapDrawable) turned.get(i).getBackground()).getBitmap()));
        }
        assertNotNull(((BitmapDrawable) task.solvedFrontView.getBackground().getCurrent()).getBitmap());
        task.solvedFrontView.performClick();
        // Tapping the solved art returns to the package menu with the same path.
        assertEquals("paket1/", shown(ListMenuActivity.class).getIntent().getStringExtra("path"));
    }

    /** Taps the right answer, or a wrong one, for the picture shown. */
    private void answer(ChooseMeActivity task, JSONArray tasks, boolean right) throws Exception {
        ViewGroup layout = (ViewGroup) task.findViewById(R.id.chooseMeLayout);
        ViewGroup buttons = (ViewGroup) task.findViewById(R.id.chooseMeAnswerButtons);
        // Waits until the answer buttons exist and the layout's last child is a group, whose first
        // child shows the question's picture.
        until(() -> buttons.getChildCount() > 0 && layout.getChildAt(layout.getChildCount() - 1) instanceof ViewGroup);
        View picture = ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) picture.getBackground()).getBitmap();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject question = tasks.getJSONObject(i);
            // Finds the question whose picture file matches the shown bitmap. It then clicks the
            // first button whose answer flag equals right, taking button order to be the order of
            // the answers in the JSON.
            if (shown.sameAs(BitmapFactory.decodeFile(new File(CONTENT, "tasks/paket1/2_auswaehlen/"
                    + question.getString("picture")).getPath()))) {
                assertEquals(question.getString("question"),
                        ((TextView) task.findViewById(R.id.chooseMeQuestionText)).getText().toString());
                JSONArray answers = question.getJSONArray("answers");
                for (int a = 0; a < answers.length(); a++) {
                    if (answers.getJSONObject(a).getBoolean("correct") == right) {
                        buttons.getChildAt(a).performClick();
                        // Lets the app react to the tap before the next answer reads the screen.
                        host.run(500);
                        return;
                    }
                }
            }
        }
        // Reached if no picture matches, or if no matching question has an answer with the wanted
        // flag.
        throw new AssertionError("no task shows this picture");
    }

    /** The column of the task image whose tile in the given row the view shows. */
    private static int column(Bitmap image, int row, MoveableImageView tile) {
        Bitmap shown = ((BitmapDrawable) tile.getBackground()).getBitmap();
        for (int c = 0; c < 6; c++) {
            // Cuts cell (c, row) of a six-by-two grid and compares it pixel by pixel. For example,
            // a tile equal to cell (2, 1) gives 2.
            if (BitmapHelper.cutBitmap(image, 6, 2, c, row).sameAs(shown)) {
                return c;
            }
        }
        throw new AssertionError("tile not from the task image");
    }

    /** Drags a tile with one finger from its centre onto the target's centre. */
    private void drag(Activity activity, View tile, View target) {
        int[] from = new int[2], to = new int[2];
        tile.getLocationInWindow(from);
        target.getLocationInWindow(to);
        // The drop point is the target's centre in window coordinates. The press starts at the
        // tile's centre.
        float toX = to[0] + target.getWidth() / 2f, toY = to[1] + target.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        // All three events share the down time, with event times 100 ms apart, and the looper runs
        // between them so the view sees a real gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                from[0] + tile.getWidth() / 2f, from[1] + tile.getHeight() / 2f, 0));
        host.run(100);
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        host.run(100);
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, toY, 0));
        // A drop counts as done when the tile's top-left corner sits on the target's, so this
        // waits for the tile to snap onto the target.
        until(() -> {
            int[] at = new int[2];
            tile.getLocationInWindow(at);
            return at[0] == to[0] && at[1] == to[1];
        });
    }

    /** The window loses the focus for a moment, as when the screen goes dark, and gets it back. */
    private void flicker(Activity activity) {
        // Goes through the view root, as the platform does, so the activity and its views get the
        // focus change.
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(false);
        host.run(300);
        root.callWindowFocusChanged(true);
        // Gives the activity time to rebuild after it gets the focus back, before the test touches
        // the board.
        host.run(1500);
    }

    /** Whether a tile of the board shows the picture. */
    private static boolean showsTile(TileActivity task, String picture) {
        Bitmap expected = BitmapFactory.decodeFile(new File(CONTENT, picture).getPath());
        ViewGroup board = (ViewGroup) task.findViewById(R.id.chooseMeLayout);
        for (int i = 0; i < board.getChildCount(); i++) {
            View tile = board.getChildAt(i);
            if (tile instanceof MoveableImageView && tile.getBackground() instanceof BitmapDrawable
                    && ((BitmapDrawable) tile.getBackground()).getBitmap().sameAs(expected)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the button with the text, which must show on one line, and clicks it. */
    private void click(Activity activity, String text) {
        TextView[] button = new TextView[1];
        // Keeps the found view in a one-element array so the lambda can hand it out.
        until(() -> (button[0] = (TextView) find(activity.getWindow().getDecorView(), text)) != null);
        host.run(100);
        // Checks that the label is not wrapped onto more than one line.
        assertEquals(text + " on one line", 1, button[0].getLineCount());
        button[0].performClick();
    }

    /** The solution preview of the check overlay, if one shows. */
    private static GridLayout grid(View view) {
        // Searches depth first and returns the first GridLayout found in child order, or null for
        // a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            GridLayout found = child instanceof GridLayout ? (GridLayout) child : grid(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string, which
     * also covers buttons.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs until the activity shows with its window focused (the host gives the focus). */
    private <T extends Activity> T shown(Class<T> type) {
        // Waits up to 60 seconds of real time, then runs 200 ms more, so that the Host has given
        // the window its focus.
        T activity = host.runUntil(type, 60000);
        assertNotNull(type.getSimpleName() + " not shown", activity);
        host.run(200);
        return activity;
    }

    /** Runs the app until the condition holds; background tasks take real time. */
    private void until(Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        // Checks the condition before running the app at all, so a condition that already holds
        // costs no time. It then runs in 100 ms steps and fails after 20 seconds of real time.
        while (!condition.get()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            host.run(100);
        }
    }
}

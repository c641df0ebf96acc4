/*
 * Drives the app through Host under Robolectric, as a user moves through the menus. Each test that
 * needs the app builds a Host on a content folder, starts at the main menu, clicks list rows and
 * runs the main looper until the next activity is current. It then checks adapters, visible texts,
 * sound playback and icon bitmaps. Tests that change the content copy it into a temporary folder
 * first, so the shared folder stays as it is. The one Host lives in a field so that the @After
 * method can stop its server.
 */
package com.obnolio.luek.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnolio.luek.Host;
import com.obnolio.luek.adapter.MenuItemAdapter;
import com.obnolio.luek.adapter.SeparatedImageListAdapter;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.menu.MenuIcon;
import com.obnolio.luek.model.Info;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import luek.yins.updater.support.Config;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest {

    /**
     * Gives each test that edits content its own folder, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Host host;

    @After
    public void stop() {
        // Two tests never build a Host, so the field can still be null here.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void menusListPackagesByCategoryAndTasksWithIconsAndBackGoesUpThenOut() throws Exception {
        host = new Host(new File("stubs/content"));
        ImageListActivity main = host.startToMainMenu();
        SeparatedImageListAdapter packages = (SeparatedImageListAdapter)
                ((ListView) main.findViewById(R.id.image_list_view)).getAdapter();
        // The main list's adapter keeps its sections in insertion order, so this checks the
        // category order as well as the names.
        assertEquals(Arrays.asList("Kostenlos", "Mathematik"), new ArrayList<>(packages.sections.keySet()));
        assertEquals("Erste Schritte", packages.sections.get("Kostenlos").getItem(0).getTitle());
        assertEquals("Zahlen bis 6", packages.sections.get("Mathematik").getItem(0).getTitle());

        ListMenuActivity menu = openPackage(main);
        ListView tasks = (ListView) menu.findViewById(R.id.menuList);
        MenuItemAdapter items = (MenuItemAdapter) tasks.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).getTitle());
            // Takes the row view by position, so this expects all five task rows to be laid out as
            // children of the list from position 0.
            ImageView icon = (ImageView) tasks.getChildAt(i).findViewById(R.id.menuItemIcon);
            assertNotNull(items.getItem(i).getIcon());
            assertEquals(items.getItem(i).getIcon(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
        }
        assertEquals(Arrays.asList("Farben zuordnen", "Formen und Farben", "Was fährt vorbei?",
                "Rund oder nicht?", "Erste Wörter"), titles);

        // The back button opens the main list again with an empty "path" extra. A back key press
        // on that list then finishes it, so after half a second no unfinished activity is left.
        menu.findViewById(R.id.backbutton).performClick();
        ImageListActivity again = host.runUntil(ImageListActivity.class, 5000);
        assertEquals("", again.getIntent().getStringExtra("path"));
        back(again);
        host.run(500);
        assertNull(host.current());
    }

    @Test
    public void vocabularyListsAllWordsSortsByColumnPlaysTheTappedWordAndGoesBack() throws Exception {
        host = new Host(new File("stubs/content"));
        Host.click((ListView) openPackage(host.startToMainMenu()).findViewById(R.id.menuList), "Erste Wörter");
        VocabularyActivity vocabulary = host.runUntil(VocabularyActivity.class, 5000);
        // Gives the list time to lay out its rows before they are read.
        host.run(300);
        ListView list = (ListView) ((ViewGroup) vocabulary.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Arrays.asList("apple", "Apfel, der", "tree", "Baum, der", "house", "Haus, das",
                "sun", "Sonne, die"), Host.texts(list));

        // The first child row holds the column headers and shows no text. Sorting by the English
        // column gives apple, house, sun, tree.
        list.getChildAt(0).findViewById(R.id.english_word_header).performClick();
        host.run(100);
        assertEquals(Arrays.asList("apple", "Apfel, der", "house", "Haus, das", "sun", "Sonne, die",
                "tree", "Baum, der"), Host.texts(list));
        // Sorting by the German column gives Apfel, Baum, Haus, Sonne. The tree row is then the
        // second word row, child 2 behind the header, and its second text is the German word.
        list.getChildAt(0).findViewById(R.id.german_word_header).performClick();
        host.run(100);
        assertEquals("Baum, der", Host.texts(list.getChildAt(2)).get(1));

        // Child 3 is now the house row. The sound pool is read from private fields by reflection,
        // and the played path is the storage root plus the helper's hash of the word's local path.
        list.performItemClick(list.getChildAt(3), 3, 3);
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(
                ReflectionHelpers.getField(vocabulary, "soundPoolPlayer"), "soundPool"));
        String haus = Config.STORAGE_ROOT + vocabulary.helper.hashForLocalPath("tasks/paket1/5_vokabeln/haus.mp3");
        // Marks the sound as loaded, as the platform would, so that the activity's play request
        // can go through before wasPathPlayed is checked.
        pool.notifyPathLoaded(haus, true);
        assertTrue(pool.wasPathPlayed(haus));

        back(vocabulary);
        ListMenuActivity menu = host.runUntil(ListMenuActivity.class, 5000);
        // Back from the word list returns to the package's task menu, not to the main list.
        assertEquals("paket1/", menu.getIntent().getStringExtra("path"));
    }

    @Test
    public void menuIconMeasuredBeforeItHasAnImageTakesNoSpace() throws Exception {
        MenuIcon icon = new MenuIcon(RuntimeEnvironment.getApplication());
        // A spec of 0 is UNSPECIFIED with size 0. A sum of 0 means both the measured width and the
        // measured height are 0.
        icon.measure(0, 0);
        assertEquals(0, icon.getMeasuredWidth() + icon.getMeasuredHeight());
    }

    @Test
    public void packageEntriesReadBackWithTheirTasksAfterSerialization() throws Exception {
        // Runs once for each task folder of the package and round-trips its Info through Java
        // serialization. The task lists are compared as strings, so this needs no equals on the
        // task type and also matches when both are null.
        for (File task : new File("stubs/content/tasks/paket1").listFiles(File::isDirectory)) {
            Info info = new Info(new File(task, "info.json").getPath());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(info);
            out.flush();
            Info copy = (Info) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(String.valueOf(info.getTasks()), String.valueOf(copy.getTasks()));
        }
    }

    @Test
    public void taskFolderWithoutInfoOpensTheErrorScreen() throws Exception {
        File content = Host.copyOfContent(temp.newFolder("content"));
        // With one task folder's info.json gone, opening the package has to end on the error
        // screen and not on the task menu.
        assertTrue(new File(content, "tasks/paket1/3_laufband/info.json").delete());
        host = new Host(content);
        Host.click((ListView) host.startToMainMenu().findViewById(R.id.image_list_view), "Erste Schritte");
        ErrorActivity error = host.runUntil(ErrorActivity.class, 60000);
        List<String> texts = Host.texts(error.findViewById(android.R.id.content));
        assertEquals(error.getString(R.string.err_title), texts.get(0));
        assertEquals(error.getString(R.string.err_json), texts.get(1));
        // The third text names the package path and the folder without info.json.
        assertTrue(texts.get(2), texts.get(2).endsWith("paket1/ -- 3_laufband"));
    }

    @Test
    public void shopScreenOpenedWithoutAPathShowsTheErrorScreenAndCloses() throws Exception {
        host = new Host(new File("stubs/content"));
        // as on a device: a connection that was never bound can not be unbound
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true);
        // Launched with no "path" extra, the screen should report the missing call parameter as
        // its second text.
        host.launch(LoadingScreenActivity.class, new Intent(host.app, LoadingScreenActivity.class));
        ErrorActivity error = host.runUntil(ErrorActivity.class, 5000);
        assertEquals(error.getString(R.string.err_callparammissing), Host.texts(error.findViewById(android.R.id.content)).get(1));
    }

    @Test
    public void taskHiddenByItsDatesKeepsItsSliceOfThePackageIconStrip() throws Exception {
        File content = Host.copyOfContent(temp.newFolder("content"));
        File info = new File(content, "tasks/paket1/1_zuordnen/info.json");
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\\{", "{\"validTill\": 1,").getBytes(StandardCharsets.UTF_8));
        // Five 10-pixel-high bands, one per task slot: y / 10 picks the band, so rows 0-9 are red
        // (slot 0) and rows 40-49 are magenta (slot 4).
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFFFF00FF};
        BufferedImage strip = new BufferedImage(10, 10 * colors.length, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < strip.getHeight(); y++) {
            for (int x = 0; x < strip.getWidth(); x++) {
                strip.setRGB(x, y, colors[y / 10]);
            }
        }
        ImageIO.write(strip, "png", new File(content, "tasks/paket1/icons.png"));
        host = new Host(content);

        MenuItemAdapter items = (MenuItemAdapter) ((ListView) openPackage(host.startToMainMenu())
                .findViewById(R.id.menuList)).getAdapter();
        Map<String, Integer> shown = new LinkedHashMap<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Samples each icon at (5, 5), inside its band, to tell which slice of the strip it
            // came from.
            shown.put(items.getItem(i).getTitle(), items.getItem(i).getIcon().getPixel(5, 5));
        }
        // The four shown tasks keep slices 1 to 4. Slice 0 belongs to the hidden task, so the
        // later tasks do not shift up into it.
        Map<String, Integer> expected = new LinkedHashMap<>();
        expected.put("Formen und Farben", colors[1]);
        expected.put("Was fährt vorbei?", colors[2]);
        expected.put("Rund oder nicht?", colors[3]);
        expected.put("Erste Wörter", colors[4]);
        assertEquals(expected, shown);
    }

    /** Main menu -> free package through the shop -> its task menu. */
    private ListMenuActivity openPackage(ImageListActivity main) {
        // Uses the class field host, so setting that field comes before any call here.
        Host.click((ListView) main.findViewById(R.id.image_list_view), "Erste Schritte");
        ListMenuActivity menu = host.runUntil(ListMenuActivity.class, 60000);
        host.run(300);
        return menu;
    }

    private static void back(Activity activity) {
        // Sends a full press, down then up, because the platform's default back handling acts on
        // key up after a tracked key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

/*
 * Runs the same screen tests against three activity classes, each given with its expected title,
 * whether it shows year and description instead of genre and location, and a getter for the field
 * where it keeps its last error text. A test builds the activity with Robolectric and then runs
 * the services it started, because those services load the playlist that fills the track list.
 * Tapping a track starts a lookup. The test waits on trackInfoLookup and then idles the main
 * looper so that the result reaches the dialog shown.
 */
package com.melberio.alonalaonwae;

import static com.melberio.alonalaonwae.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** Each screen: its playlist, its track list and its track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The name pattern "{0}" labels each run with its screen class, so a failure shows which
     * screen broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row must follow the constructor's parameter order. Each lambda casts to its own
        // class because each screen keeps its error text in a differently named field.
        return Arrays.asList(
                new Object[] {Audioplayer_1595998173_8e0519f135.class, "Morning Songs", false,
                        (Function<Activity, String>) a -> ((Audioplayer_1595998173_8e0519f135) a).statusMessage},
                new Object[] {Audioplayer_1595998842_ef7f490c33.class, "Evening Songs", true,
                        (Function<Activity, String>) a -> ((Audioplayer_1595998842_ef7f490c33) a).trackInfoError},
                new Object[] {Audioplayer_1595999127_f3f3604983.class, "Travel Songs", false,
                        (Function<Activity, String>) a -> ((Audioplayer_1595999127_f3f3604983) a).lastErrorMessage});
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String title;
    /** The screen shows the year and the description, not the genre and the location. */
    private final boolean yearAndDescription;
    /**
     * Only read after a failed lookup, where the test requires a non-empty message.
     */
    private final Function<Activity, String> errorMessage;

    public ScreensTest(Class<? extends AudioplayerActivity> screen, String title, boolean yearAndDescription,
            Function<Activity, String> errorMessage) {
        this.screen = screen;
        this.title = title;
        this.yearAndDescription = yearAndDescription;
        this.errorMessage = errorMessage;
    }

    @Before
    public void setUp() throws Exception {
        // Without this, receivers registered by an earlier test would still be held in the static
        // manager and would hear this test's broadcasts.
        TestSupport.forgetEarlierReceivers();
    }

    /**
     * Runs the started services before returning, so the returned activity already has its loaded
     * track list.
     */
    private AudioplayerActivity start() throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        TestSupport.runStartedServices();
        return activity;
    }

    /**
     * Assumes the track list is the first child of the content view; the cast fails if the layout
     * ever wraps it in another view.
     */
    private static RecyclerView trackList(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        AudioplayerActivity first = Robolectric.buildActivity(screen).setup().get();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions(TestSupport.runStartedServices()));
        assertEquals(title, first.getTitle());
        List<String> titles = TestSupport.texts(trackList(first));
        assertEquals(3, titles.size());

        AudioplayerActivity next = Robolectric.buildActivity(screen).setup().get();
        assertEquals(Arrays.asList("LOAD"), actions(TestSupport.runStartedServices()));
        assertEquals(titles, TestSupport.texts(trackList(next)));

        trackList(next).getChildAt(0).performClick();
        // Waiting on the lookup alone is not enough, because its result is shown through the main
        // looper, so idle() must follow.
        next.trackInfoLookup.get();
        TestSupport.idle();
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(titles.get(0)));
    }

    /**
     * Taps a track at the location and returns what dialog 2 shows after the lookup, or null when
     * the last dialog shown is still the progress dialog.
     */
    private List<String> trackInfo(AudioplayerActivity activity, String location) throws Exception {
        // Only the location varies between calls. The title "My title" is what trackInfo later
        // searches for among the dialog's texts.
        activity.onTrackTapped(new AudioItem(location, "My title", "My description", "audio/mpeg"));
        // Right after the tap the info is not yet loaded, and a dialog is already showing.
        assertFalse(activity.trackInfoLoaded);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.trackInfoLookup.get();
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A failed lookup leaves the progress dialog as the latest one, so no info dialog was
        // opened.
        if (dialog instanceof ProgressDialog) {
            return null;
        }
        List<String> shown = TestSupport.texts(dialog.getWindow().getDecorView());
        // The six fields begin at the title. If "My title" is absent, indexOf gives -1 and subList
        // throws.
        int first = shown.indexOf("My title");
        return shown.subList(first, first + 6);
    }

    /** Title, artist, album, genre or year, comment, and location or description. */
    private List<String> fields(String artist, String album, String genre, String year, String location) {
        // For a year-and-description screen, fields("A", "B", "Jazz", "1999", loc) gives [My
        // title, A, B, 1999, "", My description]. The fifth entry is the comment, which no test
        // sets.
        return Arrays.asList("My title", artist, album, yearAndDescription ? year : genre, "",
                yearAndDescription ? "My description" : location);
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        AudioplayerActivity activity = start();
        // Writes twenty copies of one fixed frame with no tag, which is the untagged file.
        File plain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain.mp3");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            for (int i = 0; i < 20; i++) {
                out.write(frame);
            }
        }
        // mp3agic reads the plain file, attaches an ID3v2.4 tag and saves the result as a separate
        // file beside it.
        Mp3File mp3 = new Mp3File(plain.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("The Artist");
        tag.setAlbum("The Album");
        tag.setGenreDescription("Jazz");
        tag.setYear("1999");
        mp3.setId3v2Tag(tag);
        String tagged = new File(plain.getParent(), "tagged.mp3").getPath();
        mp3.save(tagged);

        assertEquals(fields("The Artist", "The Album", "Jazz", "1999", tagged), trackInfo(activity, tagged));
        assertTrue(activity.trackInfoLoaded);
        // An untagged local file and a remote location still open the info dialog, with empty tag
        // fields.
        assertEquals(fields("", "", "", "", plain.getPath()), trackInfo(activity, plain.getPath()));
        String remote = "https://audio.example.org/remote.mp3";
        assertEquals(fields("", "", "", "", remote), trackInfo(activity, remote));

        // A file named .mp3 that holds only text makes the lookup fail. This is the one case where
        // trackInfo returns null, a toast is shown and the error text is set.
        File text = new File(plain.getParent(), "text.mp3");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no audio here".getBytes());
        }
        assertEquals(null, trackInfo(activity, text.getPath()));
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(errorMessage.apply(activity).length() > 0);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void inPortraitTheTrackListKeepsTwoColumns() throws Exception {
        assertEquals(2, ((GridLayoutManager) trackList(start()).getLayoutManager()).getSpanCount());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void inLandscapeTheColumnsKeepTheirPortraitWidth() throws Exception {
        RecyclerView list = trackList(start());
        // A 1920dp-wide landscape screen gives four columns, twice the two of the 1080dp portrait
        // screen.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        ViewGroup content = (ViewGroup) list.getParent();
        // Detaching and re-attaching the list must not change the span count.
        content.removeView(list);
        content.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}

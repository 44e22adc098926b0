/*
 * Drives the faces screen end to end for a signed-in premium user, against a backend seeded with
 * one camera, two named people and a chosen number of unnamed faces. Each test opens the faces
 * page from the main screen, taps thumbnails through their view holders, builds whatever screen
 * the app starts for a result, and, where the test needs the outcome, passes that screen's result
 * back to the main screen by hand. Assertions read the adapters fresh after each step, because a
 * first page replaces the adapter, and check the backend's stored faces.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.Backend;

/** The faces jobs for a premium user. */
public class FacesTest extends AppTest {
    /**
     * Id of the one camera all seeded faces belong to.
     */
    private static final String FRONT = "0a:1b:2c:3d:4e:01";
    /**
     * Identified-faces id of the person named Alice, set by signInWithFaces so tests can check
     * which faces belong to her.
     */
    private String alice;

    private MainActivity signInWithFaces(int unknownPeople) throws Exception {
        // The monthly home plan gives Jo the premium plan these tests are written for.
        backend.addUser("jo@example.com", "secret#12", "Jo", "Smith").plan = SubscriptionPageActivity.HOME_MONTHLY;
        backend.addCamera(FRONT, "Front door").owner = "jo@example.com";
        long now = System.currentTimeMillis();
        // Alice gets three faces: this named one plus two joined to her id. Bob gets one, so the
        // known section holds two people, with Alice's newest face in front.
        alice = backend.addFace(FRONT, null, "Alice", now - 1000).identifiedFacesId;
        backend.addFace(FRONT, alice, null, now - 2000);
        backend.addFace(FRONT, alice, null, now - 3000);
        backend.addFace(FRONT, null, "Bob", now - 4000);
        // Unnamed faces start ten seconds back, one second apart, so all of them are older than
        // every known face; with 14 the ids run from now-10000 down to now-23000.
        for (int i = 0; i < unknownPeople; i++) backend.addFace(FRONT, null, null, now - 10_000 - i * 1000L);
        return signIn("jo@example.com", "secret#12");
    }

    /** The faces screen's sections as they are shown now (each first page replaces the adapter). */
    private static FacialRecognitionRecyclerViewDataAdapter sections(MainActivity main) {
        // Looked up again on every call, so a condition polled in waitUntil sees the adapter of
        // the latest first page.
        RecyclerView sections = page(main).getView().findViewById(R.id.recycler_view);
        return (FacialRecognitionRecyclerViewDataAdapter) sections.getAdapter();
    }

    private static FacialRecognitionRecyclerViewDataAdapter openFaces(final MainActivity main, final boolean withUnknown) throws Exception {
        main.selectMenuItem(2);
        // Waits for the unknown section only when asked, because with no unnamed faces seeded it
        // would stay empty and the wait would time out.
        waitUntil(() -> sections(main).knownAdapter.getItemCount() > 0 && (!withUnknown || sections(main).unknownAdapter.getItemCount() > 0));
        return sections(main);
    }

    /** Taps the face at this position of a section, as its thumbnail's click does. */
    private static void tap(MainActivity main, FacialRecognitionSectionListDataAdapter section, int position) {
        // A holder is made on a throwaway parent and bound by hand, so the click listener set at
        // bind time runs without the RecyclerView laying out its rows.
        FacialRecognitionSectionListDataAdapter.SingleItemRowHolder holder = section.onCreateViewHolder(new FrameLayout(main), 0);
        section.onBindViewHolder(holder, position);
        holder.faceThumbnail.performClick();
    }

    /** Opens the known person at this position, then their appearances; returns how the carousel is started. */
    private static Intent appearances(MainActivity main, int position, String name) throws Exception {
        tap(main, sections(main).knownAdapter, position);
        // The known-person screen is built from the intent the main screen started, and its name
        // field must already show the person's tag.
        final Activity known = Robolectric.buildActivity(FacialRecognitionKnownFaceActivity.class,
                startedForResult(main, FacialRecognitionKnownFaceActivity.class)).setup().get();
        assertEquals(name, ((EditText) known.findViewById(R.id.face_name)).getText().toString());
        // Runs the main looper for 100 ms of simulated time before the click.
        idle(java.time.Duration.ofMillis(100));
        click(known, R.id.appearances);
        // Polls instead of checking once, so a carousel that starts only after a later step of the
        // main looper is still found.
        return awaitStartedForResult(known, FacialRecognitionCarouselActivity.class);
    }

    @Test
    public void facesScreenShowsBothSectionsAndLoadsMore() throws Exception {
        MainActivity main = signInWithFaces(14);
        final FacialRecognitionRecyclerViewDataAdapter adapter = openFaces(main, true);
        assertEquals(2, adapter.knownAdapter.getItemCount());
        // Twelve of the fourteen unnamed faces make the first page; asking for more brings in the
        // remaining two.
        assertEquals(12, adapter.unknownAdapter.getItemCount());
        ((FacialRecognitionFragment) page(main)).onFetchMoreUnknown();
        waitUntil(() -> adapter.unknownAdapter.getItemCount() == 14);
    }

    @Test
    public void namingAnUnknownFaceMakesItKnown() throws Exception {
        final MainActivity main = signInWithFaces(2);
        final FacialRecognitionRecyclerViewDataAdapter adapter = openFaces(main, true);
        tap(main, adapter.unknownAdapter, 0);
        Intent started = startedForResult(main, FacialRecognitionUnknownFaceActivity.class);
        final Activity unknown = Robolectric.buildActivity(FacialRecognitionUnknownFaceActivity.class, started).setup().get();
        idle(java.time.Duration.ofMillis(100));
        click(unknown, R.id.save);
        // Saving with an empty name only shows a toast and leaves the screen open.
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        type(unknown, R.id.face_name, "Carol");
        click(unknown, R.id.save);
        waitUntil(unknown::isFinishing);
        // Robolectric does not return results to the caller by itself, so the finished screen's
        // code and intent are handed back to the main screen here.
        shadowOf(main).receiveResult(started, shadowOf(unknown).getResultCode(), shadowOf(unknown).getResultIntent());
        // Carol becomes a third known person and leaves one of the two unnamed faces behind.
        assertEquals(3, sections(main).knownAdapter.getItemCount());
        assertEquals(1, sections(main).unknownAdapter.getItemCount());
        FacialRecognitionItem face = shadowOf(unknown).getResultIntent().getParcelableExtra(main.getString(R.string.intent_face));
        assertEquals("Carol", backend.tagOf(face.mIdentifiedFacesId));

        // The other face joins a known person picked from the names.
        tap(main, sections(main).unknownAdapter, 0);
        started = startedForResult(main, FacialRecognitionUnknownFaceActivity.class);
        final Activity join = Robolectric.buildActivity(FacialRecognitionUnknownFaceActivity.class, started).setup().get();
        idle(java.time.Duration.ofMillis(100));
        // Picking the first entry of the known list copies the name Alice into the name field, so
        // saving joins the face to Alice rather than creating a new person.
        shadowOf((android.widget.ListView) join.findViewById(R.id.known_faces)).performItemClick(0);
        assertEquals("Alice", text(join, R.id.face_name));
        click(join, R.id.save);
        waitUntil(join::isFinishing);
        shadowOf(main).receiveResult(started, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        // Alice had three faces, so four means the face was added to her id; the known count stays
        // three and the unknown section is now empty.
        assertEquals(4, backend.faces(alice).size());
        assertEquals(3, sections(main).knownAdapter.getItemCount());
        assertEquals(0, sections(main).unknownAdapter.getItemCount());
    }

    @Test
    public void knownFaceOpensTheirAppearancesInTheCarousel() throws Exception {
        MainActivity main = signInWithFaces(1);
        openFaces(main, true);
        Intent carousel = appearances(main, 0, "Alice");
        ArrayList<FacialRecognitionItem> bucket = carousel.getParcelableArrayListExtra(main.getString(R.string.intent_face_bucket));
        // The carousel gets all three of Alice's faces, the first of them carrying her id.
        assertEquals(3, bucket.size());
        assertEquals(alice, bucket.get(0).mIdentifiedFacesId);
    }

    @Test
    public void editModeCombinesAndDeletesSelectedFaces() throws Exception {
        final MainActivity main = signInWithFaces(3);
        final FacialRecognitionRecyclerViewDataAdapter adapter = openFaces(main, true);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.face_setting));
        View page = page(main).getView();
        // The face_setting menu item shows the edit bar holding the combine and delete buttons.
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayout).getVisibility());

        tap(main, adapter.unknownAdapter, 0);
        page.findViewById(R.id.combine_button).performClick();
        // With one face selected, combine shows only a toast asking for a selection.
        assertEquals(main.getString(R.string.combine_select_faces), ShadowToast.getTextOfLatestToast());
        tap(main, adapter.unknownAdapter, 1);
        page.findViewById(R.id.combine_button).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Dave");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Combining two of the three unnamed faces under the name Dave leaves three known people
        // and one unnamed face.
        waitUntil(() -> sections(main).knownAdapter.getItemCount() == 3 && sections(main).unknownAdapter.getItemCount() == 1);

        // The face_setting item is selected again before the next face is picked for deleting.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.face_setting));
        tap(main, sections(main).unknownAdapter, 0);
        page.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete dialog removes the last unnamed face.
        waitUntil(() -> sections(main).unknownAdapter.getItemCount() == 0);
    }

    @Test
    public void carouselPlaysAndDeletesAppearancesUntilNoneIsLeft() throws Exception {
        MainActivity main = signInWithFaces(0);
        // No unnamed faces are seeded, so only the known section is awaited.
        openFaces(main, false);
        // Position 1 is Bob, whose single face is older than Alice's newest.
        Intent started = appearances(main, 1, "Bob");
        final Activity carousel = Robolectric.buildActivity(FacialRecognitionCarouselActivity.class, started).setup().visible().get();
        // The carousel places its face box half a second after it opens.
        idle(java.time.Duration.ofMillis(600));

        // Play opens the video layout; closing it and idling 300 ms lets the close finish before
        // the delete.
        click(carousel, R.id.facial_recognition_play);
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.video_layout).getVisibility());
        click(carousel, R.id.close_video_imageview);
        idle(java.time.Duration.ofMillis(300));

        click(carousel, R.id.facial_recognition_delete);
        waitUntil(carousel::isFinishing);
        // Deleting Bob's only appearance leaves nothing to show, so the carousel finishes with
        // RESULT_OK and the backend holds no faces under his id.
        assertEquals(Activity.RESULT_OK, shadowOf(carousel).getResultCode());
        FacialRecognitionItem bob = started.getParcelableExtra(main.getString(R.string.intent_face));
        assertEquals("Bob", bob.mTag);
        assertTrue(backend.faces(bob.mIdentifiedFacesId).isEmpty());
    }
}

/*
 * Robolectric tests of CameraActivity against a local CompanyServer. They open the camera screen
 * the way the web page does, through MainActivity's bridge. A fake camera app is registered so the
 * image capture intent resolves, and answerCamera plays that app by writing a JPEG into the
 * FileProvider Uri and returning a result. Requests run on AsyncTask, so tests wait with waitUntil
 * or drain, which pump the main looper until a condition holds. Each test then checks the photo
 * list, dialogs, toasts and the rows the server stores after load, capture, delete and save.
 */
package com.obvito.cornPdaWebC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.CompanyServer;

/**
 * Native graphics give real Bitmap encoding and decoding, which jpeg() needs and which lets tests
 * check the width of saved photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    CompanyServer server;
    Application app;
    MainActivity main;
    Intent cameraIntent;
    ActivityController<CameraActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The port number used in every address is read back from server.port().
        server = CompanyServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted, so paths under getExternalStorageDirectory can
        // be written, as the first test does under webpda/Pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the first test's files folder for good; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Registers an activity that answers ACTION_IMAGE_CAPTURE with the DEFAULT category, so
        // the capture intent resolves to something.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the camera screen as the page does, through the bridge of the main screen. */
    CameraActivity open(String serverAddress, String dcCd, String ioNo, String mode) throws Exception {
        // Granting permissions first keeps MainActivity from asking for them. The address is saved
        // under the key MainActivity reads at start, so the page loads at once.
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        PreferenceManager.setString(app, "CORN_SERVER_IP", serverAddress);
        main = MainActivityTest.launch(app);
        // showCamera only starts an activity. That started intent is captured, and the real
        // CameraActivity is built from it with setup(), which runs it up to onResume.
        MainActivityTest.bridge(main).showCamera(dcCd, "IN", ioNo, "user01", mode);
        cameraIntent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup();
        return controller.get();
    }

    /**
     * Shortcut using the live server and mode "0". Passing a null dcCd makes the server answer
     * with an error in the negative test.
     */
    CameraActivity open(String dcCd, String ioNo) throws Exception {
        return open("http://127.0.0.1:" + server.port(), dcCd, ioNo, "0");
    }

    /**
     * Builds an 80x60 solid-colour JPEG; the colour is ARGB. Later tests expect saved photos to be
     * 80/4 = 20 pixels wide.
     */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of wall time. The looper is idled before each check so posted callbacks such
        // as onPostExecute can run.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for every request sent so far: background tasks run one after another. */
    static void drain() throws InterruptedException {
        boolean[] done = new boolean[1];
        // An empty task queued behind the earlier ones. Its onPostExecute is posted after theirs,
        // so once it runs, every earlier reply has reached its callback.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        waitUntil(() -> done[0]);
    }

    /** The camera app: writes a photo into the file it was handed, then answers. */
    void answerCamera(CameraActivity camera, int resultCode) throws Exception {
        // The authority check ties the output Uri to the app's FileProvider; writing through the
        // ContentResolver then lands in the file the activity prepared.
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.obvito.cornPdaWebC.fileprovider", output.getAuthority());
        // Nothing is written on cancel, so the prepared file stays empty.
        if (resultCode == Activity.RESULT_OK) {
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(jpeg(0xFF00FF00));
            }
        }
        // Delivers the answer to the activity's onActivityResult with the request code it was
        // started with.
        shadowOf(camera).receiveResult(capture, resultCode, null);
    }

    static String messageOf(ResultDialog dialog) {
        // Reads the message view that ResultDialog.onCreate filled in.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void opensWithTheRecordsPhotosAfterClearingPictures() throws Exception {
        // Two photos are stored for IO1 and one for IO2, so a count of 2 shows that only the
        // requested record is listed.
        server.add("D1", "IN", "IO1", jpeg(0xFFFF0000));
        server.add("D1", "IN", "IO1", jpeg(0xFF0000FF));
        server.add("D1", "IN", "IO2", jpeg(0xFF000000));
        // A stale file in the pictures folder, which must be gone once the screen has opened.
        File pictures = new File(Environment.getExternalStorageDirectory() + "/webpda/Pictures");
        pictures.mkdirs();
        File old = new File(pictures, "old.jpg");
        assertTrue(old.createNewFile());

        CameraActivity camera = open("D1", "IO1");
        // Waits for both photos, then drains so no request is still pending when the asserts run.
        waitUntil(() -> camera.mAdapter.getItemCount() == 2);
        drain();

        assertFalse(old.exists());
        assertEquals(2, camera.mAdapter.getItemCount());
        for (ImageData image : camera.mAdapter.getImageList()) {
            // Photos from the server are marked saved, have a loaded image and carry the file id
            // "1" the server gave them.
            assertTrue(image.getSavedFileFlag() && image.getImage() != null);
            assertEquals("1", image.getFileId());
        }
        // No dialog means no error was reported.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recordWithoutPhotosStaysQuiet() throws Exception {
        // IO9 has no photos: the list stays empty and no dialog appears, so an empty reply is not
        // treated as an error.
        CameraActivity camera = open("D1", "IO9");
        drain();
        assertEquals(0, camera.mAdapter.getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void negativeResultOrNoServerShowsTheMessage() throws Exception {
        // With a null DC_CD the server answers with a negative result, and its message is shown
        // unchanged in a ResultDialog.
        open(null, "IO1");
        drain();
        assertEquals("DC_CD 값이 없습니다.", messageOf((ResultDialog) ShadowDialog.getLatestDialog()));

        // Starting and stopping a server leaves a port nothing listens on. The connection is
        // refused, and Transaction's -1 reply carries the exception message.
        CompanyServer gone = CompanyServer.start(0);
        gone.stop();
        open("http://127.0.0.1:" + gone.port(), "D1", "IO1", "0");
        drain();
        assertTrue(messageOf((ResultDialog) ShadowDialog.getLatestDialog()).contains("refused"));
    }

    @Test
    public void photoTakenAtOnceInModeOneJoinsTheList() throws Exception {
        // Mode "1" starts the camera as soon as the screen opens.
        CameraActivity camera = open("http://127.0.0.1:" + server.port(), "D1", "IO1", "1");
        drain();
        answerCamera(camera, Activity.RESULT_OK);

        assertEquals(1, camera.mAdapter.getItemCount());
        ImageData photo = camera.mAdapter.getImageList().get(0);
        // A fresh photo is not saved yet. It lives under the app's files folder, scaled to a
        // quarter of its width (80 becomes 20).
        assertFalse(photo.getSavedFileFlag());
        assertTrue(photo.getPath().startsWith(app.getFilesDir().getPath()));
        assertEquals(80 / 4, BitmapFactory.decodeFile(photo.getPath()).getWidth());

        // A cancelled second capture shows the failure toast and leaves the list at one photo.
        camera.findViewById(R.id.camera).performClick();
        answerCamera(camera, Activity.RESULT_CANCELED);
        assertEquals("사진저장에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, camera.mAdapter.getItemCount());
    }

    @Test
    public void photoStillJoinsTheListWhenTheScreenIsRecreatedMeanwhile() throws Exception {
        // IO9 starts the list empty, so only the new photo can appear.
        CameraActivity camera = open("http://127.0.0.1:" + server.port(), "D1", "IO9", "1");
        drain();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(0xFF00FF00));
        }
        // Clearing the started intents lets the later null check prove the recreated screen did
        // not start the camera again.
        shadowOf(camera).clearNextStartedActivities();
        // recreate destroys the activity and builds a new one. The result is then delivered to the
        // new instance with the original request code.
        CameraActivity again = controller.recreate().get();
        drain();
        shadowOf(again).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);

        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(1, again.mAdapter.getItemCount());
        // The photo still joins the list, so the new instance finds the file the old one handed to
        // the camera.
        assertEquals(80 / 4, BitmapFactory.decodeFile(again.mAdapter.getImageList().get(0).getPath()).getWidth());
    }

    @Test
    public void saveUploadsNewAndDeletesRemovedThenThePageIsCalledBack() throws Exception {
        // Two server photos plus one new photo. Deleting the first server photo leaves 2 in the
        // list.
        server.add("D1", "IN", "IO1", jpeg(0xFFFF0000));
        server.add("D1", "IN", "IO1", jpeg(0xFF0000FF));
        CameraActivity camera = open("D1", "IO1");
        waitUntil(() -> camera.mAdapter.getItemCount() == 2);
        camera.findViewById(R.id.camera).performClick();
        answerCamera(camera, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the removed photo's sequence number to check after saving that the server no
        // longer has it.
        String removed = camera.mAdapter.getImageList().get(0).getFileSeq();
        camera.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        assertEquals(2, camera.mAdapter.getItemCount());

        camera.findViewById(R.id.save).performClick();
        // Save uploads the new photo and deletes the removed one; on success the activity finishes
        // with RESULT_OK.
        waitUntil(camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(app.getString(R.string.OK_MSG), ShadowToast.getTextOfLatestToast());
        // The server keeps the untouched photo plus the upload, which is stored third with
        // FILE_SEQ_NO "3".
        List<Map<String, String>> rows = server.list("D1", "IN", "IO1");
        assertEquals(2, rows.size());
        // The closing brace keeps, for example, "FILE_SEQ_NO=1" from matching the start of
        // "FILE_SEQ_NO=13".
        assertFalse(rows.toString().contains("FILE_SEQ_NO=" + removed + "}"));
        assertEquals("3", rows.get(1).get("FILE_SEQ_NO"));

        // Handing RESULT_OK back to the main screen makes it call the page's cameraCallback in
        // JavaScript.
        shadowOf(main).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nexacro.getApplication().cameraCallback()", MainActivityTest.page(main).getLastEvaluatedJavascript());
    }

    @Test
    public void saveWithNothingToDoOrAFailedDeleteKeepsTheScreen() throws Exception {
        CameraActivity empty = open("D1", "IO9");
        drain();
        // With nothing new and nothing removed, save shows an AlertDialog and the screen stays
        // open.
        empty.findViewById(R.id.save).performClick();
        assertEquals("처리대상 이미지가 없습니다.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(empty.isFinishing());

        Map<String, String> row = server.add("D1", "IN", "IO1", jpeg(0xFFFF0000));
        CameraActivity camera = open("D1", "IO1");
        waitUntil(() -> camera.mAdapter.getItemCount() == 1);
        // Removes the photo on the server while the screen still lists it. The delete request then
        // fails, and the server's message appears in a ResultDialog.
        server.delete(List.of(Map.of("DC_CD", "D1", "GUBUN", "IN", "IO_NO", "IO1", "FILE_ID", row.get("FILE_ID"),
                "FILE_SEQ", row.get("FILE_SEQ_NO"))));
        camera.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        camera.findViewById(R.id.save).performClick();
        drain();

        assertTrue(messageOf((ResultDialog) ShadowDialog.getLatestDialog()).startsWith("삭제할 파일이 없습니다"));
        assertFalse(camera.isFinishing());
    }

    @Test
    public void saveWithAFailedUploadShowsItAndKeepsTheScreen() throws Exception {
        // One server photo and two new ones. The second new photo's file is deleted before saving,
        // so its upload fails.
        server.add("D1", "IN", "IO1", jpeg(0xFFFF0000));
        CameraActivity camera = open("D1", "IO1");
        waitUntil(() -> camera.mAdapter.getItemCount() == 1);
        camera.findViewById(R.id.camera).performClick();
        answerCamera(camera, Activity.RESULT_OK);
        camera.findViewById(R.id.camera).performClick();
        answerCamera(camera, Activity.RESULT_OK);
        // Index 2 is the second new photo, after the server photo at 0 and the first new photo at
        // 1.
        String lost = camera.mAdapter.getImageList().get(2).getPath();
        assertTrue(new File(lost).delete());
        shadowOf(Looper.getMainLooper()).idle();
        // Also deletes the server photo, so save has both a delete and uploads to do.
        camera.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();

        camera.findViewById(R.id.save).performClick();
        drain();

        // The dialog shows exactly the missing file's path, which is the exception message carried
        // through Transaction.
        assertEquals(lost, messageOf((ResultDialog) ShadowDialog.getLatestDialog()));
        assertFalse(camera.isFinishing());
    }
}

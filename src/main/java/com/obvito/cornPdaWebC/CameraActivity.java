/*
 * Lets the user photograph images for one record, identified by the IO_NO, DC_CD and GUBUN extras,
 * and syncs them with a server through Transaction. On start it empties a webpda/Pictures folder
 * on external storage, asks the server for the record's image list, and downloads each listed
 * image into the adapter marked as saved. takePhoto hands the camera app a FileProvider uri under
 * getFilesDir, and the result callback shrinks and rewrites that file and adds it unsaved. The
 * save button uploads every unsaved image, sends the adapter's removed list for deletion, and
 * counts the replies so the screen finishes only after the last one succeeds.
 */
package com.obvito.cornPdaWebC;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "MultiImageActivity";
    private static final int FROM_CAMERA = 0;
    /**
     * imgUri and imagePath name the file of the photo in progress. takePhoto sets them and the
     * launcher result reads them, so a second launch before the first result replaces them.
     */
    private Uri imgUri;
    private String imagePath;
    private Transaction TX;
    private String dc_cd;
    private String gubun;
    private String io_no;
    private String user_id;
    private String mode;

    /**
     * Server images the adapter reports as removed; the list is fetched again from the adapter on
     * each save.
     */
    ArrayList<Map<String, Object>> deletedList;
    RecyclerView mRecyclerView;
    MultiImageAdapter mAdapter;
    ArrayList<ImageData> imageList = new ArrayList<>();
    ActivityResultLauncher<Intent> launcher;
    AlertDialog mAlertDialog;
    boolean removeFlag = false;
    /**
     * pendingReplies counts the server answers still expected for the current save, and
     * replyFailed records whether any answer so far was negative; the save button resets both
     * before sending.
     */
    int pendingReplies;
    boolean replyFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        if (savedInstanceState != null) {
            // The camera app may outlive this screen; its answer then comes to the new one.
            imagePath = savedInstanceState.getString("imagePath");
            imgUri = savedInstanceState.getParcelable("imgUri");
        }

        mRecyclerView = findViewById(R.id.recyclerView);

        //어댑터 연결
        mAdapter = new MultiImageAdapter();
        mRecyclerView.setAdapter(mAdapter);

        //레이아웃 매니저 연결
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Button btn_getImage = findViewById(R.id.camera);
        btn_getImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                takePhoto();
                                            }
                                        }
        );

        io_no = getIntent().getStringExtra("IO_NO");
        dc_cd = getIntent().getStringExtra("DC_CD");
        gubun = getIntent().getStringExtra("GUBUN");
        user_id = getIntent().getStringExtra("USER_ID");
        mode = getIntent().getStringExtra("MODE");

        Button btn_save = findViewById(R.id.save);
        btn_save.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                // The adapter supplies both lists. Entries still
                                                // flagged unsaved are new photos that need
                                                // uploading, while downloaded images carry the saved
                                                // flag and are skipped.
                                                deletedList = mAdapter.getRemovedList();
                                                if(deletedList.size() > 0){
                                                    removeFlag = true;
                                                }
                                                ArrayList<String> uploadFileList = new ArrayList<>();
                                                imageList = mAdapter.getImageList();

                                                for(ImageData imageData : imageList){
                                                    Log.d("sskk", "upload file stat ==========>" + imageData.getSavedFileFlag());
                                                    if(!imageData.getSavedFileFlag()){
                                                        uploadFileList.add(imageData.getPath());
                                                    }
                                                }

                                                // Every upload and the delete answer once; the last
                                                // reply decides the outcome.
                                                pendingReplies = uploadFileList.size() + (removeFlag ? 1 : 0);
                                                replyFailed = false;
                                                // For example, two new photos plus a removal give
                                                // pendingReplies 3: both uploads and the delete are
                                                // sent at once, and whichever reply arrives third
                                                // decides the outcome.
                                                for(String path : uploadFileList) {
                                                    DoFileUpload(path);
                                                }

                                                if(removeFlag){
                                                    // The delete goes out as one call carrying the whole
                                                    // removed list. deleteImageList writes the record
                                                    // keys only into the first map, which exists because
                                                    // the list is non-empty here.
                                                    deleteImageList(deletedList);
                                                }

                                                // With nothing to upload or delete no request is
                                                // sent, so a dialog reports that there is nothing to
                                                // process instead. The dialog is built once and kept
                                                // in mAlertDialog until OK dismisses it and clears
                                                // the field.
                                                if(uploadFileList.size() < 1 && deletedList.size() < 1){
                                                    if (mAlertDialog == null) {
                                                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(v.getContext())
                                                                .setTitle("확인")
                                                                .setMessage("처리대상 이미지가 없습니다.")
                                                                .setIcon(R.drawable.img_info)
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        mAlertDialog.dismiss();
                                                                        mAlertDialog = null;
                                                                    }
                                                                })
                                                                .setCancelable(false);
                                                        mAlertDialog = mBuilder.create();
                                                    }
                                                    mAlertDialog.show();

                                                }

                                        }
                                    }
        );


        // The camera app writes the full-size photo to the file behind imgUri, and on success that
        // file is decoded back from imagePath.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 4 decodes at a quarter of each side, so a 4000 by 3000 photo
                    // becomes 1000 by 750, a sixteenth of the pixels.
                    options.inSampleSize = 4;
                    Bitmap originalBm = BitmapFactory.decodeFile(imagePath, options);
                    // A null bitmap means the file is missing or not a readable image, so nothing
                    // is added to the adapter.
                    if (originalBm == null) {
                        Toast.makeText(this, "사진저장에 실패하였습니다.",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The shrunken bitmap overwrites the original file, so a later upload sends
                    // the smaller JPEG.
                    SaveBitmapToFileCache(originalBm, imagePath);
                    ImageData imageData = new ImageData();
                    imageData.setUri(imgUri);
                    imageData.setPath(imagePath);
                    imageData.setSavedFileFlag(false);
                    mAdapter.addImage(imageData);
            }else{
                Toast.makeText(this, "사진저장에 실패하였습니다.",Toast.LENGTH_SHORT).show();
            }
        });

        TX = new Transaction(this);
        // Replies are routed by service id. FILE_DELETE shares the upload handler, so the delete
        // reply counts toward pendingReplies just like each upload.
        TX.setCallBackListener(new Transaction.CallBack() {
            public void onCallBack(String SvcID, String CallbackData) {
                if (SvcID.equals("FILE_UPLOAD")) {
                    regFileUpload_Callback(CallbackData);
                }else if (SvcID.equals("FILE_LIST")) {
                    getFileList_Callback(CallbackData);
                }else if (SvcID.equals("FILE_DELETE")) {
                    regFileUpload_Callback(CallbackData);
                }

            }
        });

        try {
            // Deletes the files directly inside webpda/Pictures on external storage and creates
            // the folder if it is absent. Any exception here is only logged, so the screen still
            // opens.
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/webpda/Pictures", "");
            if (!storageDir.exists()){
                Log.v("알림", "storageDir 존재 x " + storageDir.toString());
                storageDir.mkdirs();
            }

            final File[] childFileList = storageDir.listFiles();
            for (final File childFile : childFileList) {childFile.delete();}
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both modes load the existing images. Mode "1" also opens the camera straight away, but
        // not again when the screen is recreated.
        if("1".equals(mode) && savedInstanceState == null) {
            getImageList();
            takePhoto();
        }else{
            getImageList();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a camera result delivered to a recreated activity still finds
        // its file.
        outState.putString("imagePath", imagePath);
        outState.putParcelable("imgUri", imgUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing unless external storage is mounted and some app can handle the capture intent.
     * If the file cannot be created, the error message is toasted and no camera is launched.
     */
    public void takePhoto(){
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (i.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                if (photoFile != null) {
                    // The authority must match the FileProvider declared for the app, and that
                    // provider's paths must cover getFilesDir.
                    // The uri and the path are kept in fields so the result callback knows which
                    // file the camera wrote.
                    imgUri = FileProvider.getUriForFile(this, "com.obvito.cornPdaWebC.fileprovider", photoFile);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                    Log.d("sskk",  "launch................");
                    // The outcome comes back to the launcher registered in onCreate.
                    launcher.launch(i);
                }
            }

        } else {
            Log.v("알림", "저장공간에 접근 불가능");
            return;
        }
    }

    /**
     * The reply does not come back as a return value; it arrives later through the FILE_LIST
     * callback.
     */
    public void getImageList(){
        List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("GUBUN",gubun);
        params.put("IO_NO",io_no);
        params.put("DC_CD",dc_cd);

        lists.add(params);
        try {
            TX.Call("FILE_LIST","/dpdcomm/getImageFileList.do",lists);
        } catch (Exception e) {
            Toast.makeText(CameraActivity.this, R.string.INTERNAL_CALL_ERROR , Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Precondition: lists is not empty, because the record keys go into its first map.
     */
    public void deleteImageList(List<Map<String, Object>> lists){
        lists.get(0).put("GUBUN",gubun);
        lists.get(0).put("IO_NO",io_no);
        lists.get(0).put("DC_CD",dc_cd);
        Log.d("sskk", "removed list ============>" + lists.toString());
        try {
            TX.Call("FILE_DELETE","/dpdcomm/deleteImageFile.do",lists);
        } catch (Exception e) {
            Toast.makeText(CameraActivity.this, R.string.INTERNAL_CALL_ERROR , Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Names the file from the current time in milliseconds plus .jpg and places it in getFilesDir,
     * the directory the FileProvider uri must cover. The file is only described here, not created,
     * since the camera app writes it. imagePath is reset first, so a failure never leaves the
     * previous photo's path in place.
     */
    public File createImageFile() throws IOException {
        String imgFileName = System.currentTimeMillis() + ".jpg";
        File imageFile = null;
        imagePath = "";

        try{
            File storageDir = getFilesDir();
            if (!storageDir.exists()){
                Log.d("sskk", "storageDir 존재 x " + storageDir.toString());
                storageDir.mkdirs();
            }else{
                Log.d("sskk", "storageDir 존재");
            }
            imageFile = new File(storageDir, imgFileName);
            imagePath = imageFile.getAbsolutePath();
            Log.d("sskk", "getAbsolutePath  ===>" + imagePath);
        }catch (Exception e){
            Log.d("sskk", e.getMessage());
            e.printStackTrace();
        }

        return imageFile;
    }

    /**
     * Replaces the file at strFilePath with the bitmap as a JPEG at quality 100. Errors are logged
     * rather than thrown, and the close in finally ignores its own failure, including the case
     * where no stream was opened.
     */
    private void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath) {
        File fileCacheItem = new File(strFilePath);
        OutputStream out = null;

        if(fileCacheItem.exists()){
            fileCacheItem.delete();
        }

        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            Log.d("sskk", "make Image");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.d("sskk", e.getMessage());
            e.printStackTrace();

        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uploads one file with the record keys and USER_ID. The answer arrives later through the
     * FILE_UPLOAD callback, which counts it against pendingReplies.
     */
    public void DoFileUpload(String filePath) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("GUBUN",gubun);
        params.put("IO_NO",io_no);
        params.put("DC_CD",dc_cd);
        params.put("USER_ID",user_id);
        try {
            TX.HttpFileUpload("FILE_UPLOAD","/dpdcomm/fileUpload.do", params, filePath);
        } catch (Exception e) {
            Toast.makeText(CameraActivity.this, R.string.INTERNAL_CALL_ERROR , Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
    }

    /**
     * A negative result shows the server message and keeps the screen open. Once the last reply of
     * a save is in and none was negative, returns RESULT_OK and finishes.
     */
    private void regFileUpload_Callback(String CallbackData) {
        try {
            // Every reply, good or bad, lowers the count first, so the last reply is recognised no
            // matter what came before it.
            pendingReplies--;
            if (TX.getResultValue(CallbackData) < 0) {
                replyFailed = true;
                ResultDialog customDialog = new ResultDialog(this,TX.getResultMessage(CallbackData), -1);

                customDialog.setDialogListener(new ResultDialog.CustomDialogListener() {
                    @Override
                    public void onClicked() {}
                });
                customDialog.show();
                return;
            }else if (pendingReplies > 0 || replyFailed) {
                return;
            }else {
                Toast.makeText(CameraActivity.this, R.string.OK_MSG , Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
                return;
            }

        } catch (Exception e) {
            Toast.makeText(CameraActivity.this, R.string.INTERNAL_CALL_ERROR , Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
    }

    private void getFileList_Callback(String CallbackData) {
        try {
            // A result of -1403 ends quietly with no dialog; any other negative result shows the
            // server message.
            int rtn = TX.getResultValue(CallbackData);
            if (rtn < 0) {
                if (rtn == -1403) {
                    return;
                }
                ResultDialog customDialog = new ResultDialog(this,TX.getResultMessage(CallbackData), -1);

                customDialog.setDialogListener(new ResultDialog.CustomDialogListener() {
                    @Override
                    public void onClicked() {}
                });
                customDialog.show();
                return;
            }else {
                List<Map<String, Object>> list = TX.getResultData(CallbackData);

                // An empty list leaves the adapter untouched.
                if(list.size() > 0){
                    getFileDownLoad(list);
                }
            }

        } catch (Exception e) {
            Toast.makeText(CameraActivity.this, R.string.INTERNAL_CALL_ERROR , Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds one download URL per item from GV.url and the record keys, so each item needs both
     * FILE_ID and FILE_SEQ_NO.
     */
    public void getFileDownLoad(List<Map<String, Object>> list){
        for(Map<String, Object> item : list){
            String url = GV.url + "/dpdcomm/fileDownload.do?" + "&FILE_ID=" +item.get("FILE_ID").toString()+
                    "&FILE_SEQ_NO=" +item.get("FILE_SEQ_NO").toString() +
                    "&DC_CD=" + dc_cd +"&GUBUN=" + gubun +"&IO_NO=" + io_no;
            try {
                // Each image gets its own task. The arguments must be in the order adapter, url,
                // id, sequence, because LoadImagefromUrl casts them in that order.
                new LoadImagefromUrl().execute(mAdapter, url, item.get("FILE_ID").toString(), item.get("FILE_SEQ_NO").toString());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}

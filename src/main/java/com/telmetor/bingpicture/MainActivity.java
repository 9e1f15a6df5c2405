/*
 * Shows the first image from a fetched picture list as a full-screen background and offers to set
 * it as wallpaper or save it to a public bing folder. onCreate binds views, prepares the cache and
 * public folder paths, then fetches the list. On success the image path goes into imageUrl, Glide
 * shows it, and a first download starts. Wallpaper and save actions from the tool view look for a
 * file named after imageUrl in the cache folder. If it is missing they start a new download, whose
 * result comes back through downloadListener. On Android M and later, saving first checks the
 * storage permission.
 */
package com.telmetor.bingpicture;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.telmetor.bingpicture.network.BingPicService;
import com.telmetor.bingpicture.network.bean.BingPic;
import com.telmetor.bingpicture.network.bean.BingPicList;
import com.telmetor.bingpicture.ui.ToolsView;
import com.telmetor.bingpicture.ui.listener.ToolsViewListener;
import com.telmetor.bingpicture.utils.FileUtils;
import com.telmetor.bingpicture.utils.ImageDownloadTask;
import com.telmetor.bingpicture.utils.UrlUtils;

import java.io.File;
import java.io.IOException;

import rx.Subscriber;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ToolsViewListener {


    /**
     * Filled by ButterKnife.bind in onCreate through MainActivity_ViewBinding; null before that
     * and after unbind.
     */
    @BindView(R.id.bg)
    ImageView bg;
    @BindView(R.id.topToolView)
    ToolsView topToolView;

    /**
     * Read once at bind time; unbind does not clear these strings.
     */
    @BindString(R.string.set_wallpaper_failed)
    String strSetWallpaperFailed;
    @BindString(R.string.set_wallpaper_success)
    String strSetWallpaperSuccess;


    /**
     * Path relative to the service host, set in handlePicList; it keeps its initial value until
     * the fetch succeeds.
     */
    private String imageUrl = "";
    /**
     * Compared in onRequestPermissionsResult to recognise the answer to this request.
     */
    private final int permissionRequestCode = 100;
    private final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Both paths end with a slash so a file name can be appended directly; each keeps its initial
     * value if its directory lookup fails.
     */
    private String cacheDirPath = "";
    private String sdDirPath = "";

    private void showToast(String msg,boolean isLong) {
        Toast.makeText(this,msg,isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies an already cached file to the public folder under the same name and toasts either the
     * destination or a failure. It depends on initDirectories having set both paths.
     */
    private void saveCacheToSd(String fileName){
        String cacheFile=cacheDirPath+fileName;
        String sdFile=sdDirPath+fileName;
        Log.e("test", "cacheFile: "+cacheFile);
        Log.e("test", "sdFile: "+sdFile);
        boolean res=FileUtils.copyFile(cacheFile,sdFile);
        if (res){
            Toast.makeText(this,"保存在: "+sdFile,Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show();
        }
    }

    private void showShortToast(String msg) {
        showToast(msg, false);
    }

    /**
     * Must run before any save or wallpaper action, because saveCacheToSd and onSetWallpaper build
     * paths from the two fields set here. The public folder is created here if missing; the cache
     * subfolder is created by isCached.
     */
    private void initDirectories() {
        File sdpicDirsFile = Environment.getExternalStoragePublicDirectory("bing");
        if (sdpicDirsFile == null) {
            showShortToast("获取外置存储位置失败,您可能无法下载壁纸,欢迎反馈机型 m(__)m");
        } else {
            sdDirPath = sdpicDirsFile.getAbsolutePath() + "/";
        }
        File sdFile = new File(sdDirPath);
        if (!sdFile.exists()) {
            sdFile.mkdirs();
        }
        File file = getCacheDir();
        if (file == null) {
            showShortToast("您可能用的是假手机~~ (;¬_¬)");
        } else {
            cacheDirPath = file.getAbsolutePath() + "/bing/";
        }
    }


    /**
     * Called by ImageDownloadTask, which runs on its own thread, so every toast and the wallpaper
     * call are posted with runOnUiThread.
     */
    private ImageDownloadTask.Callback downloadListener = new ImageDownloadTask.Callback() {

        @Override
        public void onComplete(final Bitmap bitmap, final boolean success, final boolean setWallpaper, final String filename) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The launch's download goes into the cache; only one into the public folder
                    // reports where it was saved.
                    if (success && !isCached(filename)) {
                        String sdPath=sdDirPath+filename;
                        Toast.makeText(MainActivity.this,sdPath,Toast.LENGTH_SHORT).show();
                    }
                    // Without setWallpaper only the saved-path toast can appear. With it, a failed
                    // download toasts the failure and a successful one applies the bitmap.
                    if (setWallpaper && !success) {
                        Toast.makeText(MainActivity.this, strSetWallpaperFailed, Toast.LENGTH_SHORT).show();
                    } else if (setWallpaper) {
                        WallpaperManager mWallManager = WallpaperManager.getInstance(MainActivity.this);
                        try {
                            mWallManager.setBitmap(bitmap);
                            Toast.makeText(MainActivity.this, strSetWallpaperSuccess, Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Toast.makeText(MainActivity.this, strSetWallpaperFailed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Each call runs a new ImageDownloadTask on its own thread; the setWallpaper flag returns in
     * onComplete to decide whether the bitmap is applied.
     */
    public void startDownload(boolean fromCache, boolean setWallpaper) {
        ImageDownloadTask task = new ImageDownloadTask(this, imageUrl, fromCache, setWallpaper, downloadListener);
        new Thread(task).start();
    }


    /**
     * Looks in the cache's bing subfolder and creates it if absent, so this check has a side
     * effect; a null or empty name counts as not cached.
     */
    public boolean isCached(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        File file = getCacheDir();
        file = new File(file, "bing");
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, filename).exists();
    }


    @Override
    public void onSetWallpaper() {
        // A cached copy is decoded and applied at once; otherwise a download with setWallpaper
        // true applies the image later in downloadListener.
        String filename = UrlUtils.getFileName(imageUrl);
        boolean hasCache = isCached(filename);
        if (hasCache) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheDirPath+filename);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            try {
                wallpaperManager.setBitmap(bitmap);
                Toast.makeText(MainActivity.this, strSetWallpaperSuccess, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(this, strSetWallpaperFailed, Toast.LENGTH_SHORT).show();
            }
        } else {
            startDownload(false, true);
        }
    }

    @Override
    public void checkPermissionAndSave() {
        // Below M, storage permission is granted at install time, so saving goes ahead directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveWallpaper();
        } else {
            int permissionState = ContextCompat.checkSelfPermission(this, storagePermission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                boolean shouldProvideRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission);
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (shouldProvideRationale) {
                    // The permission request waits until the user acknowledges the explanation
                    // dialog.
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle("权限申请")
                            .setMessage("读写SD卡 权限缺失时,无法进行壁纸保存操作. 请在权限对话框中 选择允许读写权限.")
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{storagePermission},
                                            permissionRequestCode);
                                }
                            }).show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{storagePermission},
                            permissionRequestCode);
                }
            } else {
                // 权限已经打开
                saveWallpaper();
            }
        }
    }

    /**
     * Same cache-first lookup as onSetWallpaper: a cached file is copied to the public folder,
     * otherwise a download with both flags false runs and downloadListener reports the saved path.
     */
    public void saveWallpaper() {
        String filename = UrlUtils.getFileName(imageUrl);
        boolean hasCache = isCached(filename);
        if (hasCache) {
            saveCacheToSd(filename);
        } else {
            startDownload(false, false);
        }
    }

    @Override
    public void onShowMore() {
        // Anchored to the tool view's more button.
        PopupMenu popup= new PopupMenu(this, topToolView.getMoreView());
        popup.inflate(R.menu.menu_main_more);
        popup. setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the about item has an action; every click returns true, which marks it
                // handled.
                switch (menuItem.getItemId()){
                    case R.id.about:
                        Toast.makeText(MainActivity.this, "by example-author", Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }
        });
        // MenuPopupHelper shows the menu so that setForceShowIcon can display item icons; the cast
        // relies on the PopupMenu's menu being a MenuBuilder.
        MenuPopupHelper helper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), topToolView.getMoreView());
        helper.setForceShowIcon(true);
        helper.show();
    }

    @Override
    public void onClick(View v) {
        // Tapping the background toggles the tool bar; INVISIBLE keeps the space it takes in the
        // layout.
        if (topToolView.getVisibility() == View.VISIBLE) {
            topToolView.setVisibility(View.INVISIBLE);
        } else {
            topToolView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        topToolView.setToolsViewListener(this);
        bg.setOnClickListener(this);
        // Runs before the fetch so the folder paths are ready when a download finishes.
        initDirectories();
        BingPicService service = BingPicService.getInstance();
        service.fetchPicList(new Subscriber() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.error_data), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Object o) {
                handlePicList((BingPicList) o);
            }

            private void handlePicList(BingPicList result) {
                if (result != null) {
                    // Only the first image in the list is used.
                    BingPic bingBean = result.getImages().get(0);
                    imageUrl = bingBean.getUrl();
                    // The host is added only for Glide; imageUrl itself stays relative and feeds
                    // the file-name lookups.
                    String picUrl = BingPicService.host() + imageUrl;
                    Glide
                            .with(MainActivity.this)
                            .load(picUrl)
                            .into(bg);
                    // Starts a download with fromCache true right after the image is shown,
                    // without setting the wallpaper.
                    startDownload(true, false);
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since one permission is requested; on a grant,
        // checkPermissionAndSave runs again, finds the permission, and saves.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                checkPermissionAndSave();
            } else {
                // Permission denied.
                Toast.makeText(this, getResources().getString(R.string.error_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

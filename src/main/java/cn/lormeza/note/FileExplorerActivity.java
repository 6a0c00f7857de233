/*
 * Browses device storage as a list: it starts at a list of storage volume roots, enters folders on
 * tap and goes up through a back row or the back key, while subclasses supply the layout, title,
 * bottom menu and what a file tap does. mFiles holds the rows on screen and mRootFiles the volume
 * roots. When both refer to the same list object, the screen is at the top level, and every
 * identity check depends on that. mParentFile is the folder being shown and rootPath the volume it
 * lies under; the path label reads both. Each tapped folder gets a back row first and pushes the
 * scroll position, which back() later pops.
 */
package cn.lormeza.note;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class FileExplorerActivity extends WizBaseActivity{
    
    private ListView mFileExplorer;
    /**
     * Rows on screen: either the mRootFiles list itself or a new list from findSubfiles, with a
     * back row at index 0 below the top level.
     */
    private List<File> mFiles;
    private TextView mFilePath;
    
    /**
     * Volume roots found in initFileExplorerContent; index 0 is labelled internal storage and any
     * other index external storage.
     */
    private List<File> mRootFiles = new ArrayList<File>();
    /**
     * Absolute paths of the roots, used to find the volume a folder path lies under.
     */
    private List<String> mRootPaths = new ArrayList<String>();
     
    private FileExplorerAdapter mFileExplorerAdapter;

    /**
     * Scroll positions saved on each tap into a folder, popped newest-first by back().
     */
    private List<ListViewPosition> mHistoryPositionList = new LinkedList<ListViewPosition>();
    private File mParentFile;
    /**
     * Volume path of the current folder; while null, the label shows the full absolute path.
     */
    private String rootPath;

    /**
     * Holds a row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView itemIcon;
        TextView itemName;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser is built only when external storage is available; otherwise the screen
        // closes at once.
        WizMisc.sdCardExists(new WizMisc.SDCardStatusAction() {
            
            @Override
            public void onSDCardUnAvailable() {
                ToastUtil.showShortToast(FileExplorerActivity.this, R.string.prompt_sdcard_unavailable);
                finish();
            }
            
            @Override
            public void onSDCardAvailable() {
                init();
            }
        });

    }

    private void init() {
        // The hooks run in this order because the title, path and list views come from the content
        // view set first.
        setActivityContentView();
        initActionBarTitle(getSupportActionBar());
        initFilePathView();
        initFileExplorerContent();
        // Only the attachment-add screen reopens the last folder saved in settings.
        if (this instanceof AttachmentAddFileExplorerActivity) {
            jumpIntoFolders(WizSystemSettings.getRecentSDFolder(FileExplorerActivity.this));
        }

    }

    /**
     * Opens a folder straight from the root list; an empty path, a missing path or a folder that
     * cannot be listed leaves the root list as it is. No scroll position is pushed here.
     */
    protected void jumpIntoFolders(String recentSDFolder) {
        if(TextUtils.isEmpty(recentSDFolder)) {
            return;
        }
        File file = new File(recentSDFolder);
        if (!file.exists()) {
            return;
        }else {
            List<File> subfiles = findSubfiles(file);
            if (subfiles == null) {//folder cannot be listed, stay on the root list
                return;
            }
            mFiles = subfiles;
            mParentFile = file;

            // The external storage directory itself gets no back row, but the back key still goes
            // up through back().
            if(!Environment.getExternalStorageDirectory().toString().equals(mParentFile.toString())) {
                showBack();
            }
            mFileExplorerAdapter.notifyDataSetChanged();
            // Takes the root whose path occurs in the folder path, and the last match wins; for
            // /storage/emulated/0/Download with root /storage/emulated/0, rootPath becomes that
            // root.
            for (String path : mRootPaths) {
                if (recentSDFolder.contains(path)) {
                    rootPath = path;
                }
            }
            refreshFilePathView();
            
        }

    }

    private void initFilePathView() {
        mFilePath = getFilePathView();
        mFilePath.setText(R.string.local);
    }
    /**
     * At the top level the label is the local string alone; deeper, the volume prefix of the path
     * is swapped for a storage label, so /storage/emulated/0/Download under root index 0 shows as
     * local/internal storage/Download.
     */
    private void refreshFilePathView() {
        String name = (mFiles == mRootFiles) ? getString(R.string.local) : getString(R.string.local) + "/" +
                (rootPath == null ? mParentFile.getAbsolutePath() : mParentFile.getAbsolutePath().replace(rootPath, getString(mRootPaths.indexOf(rootPath)==0?R.string.internal_storage:R.string.external_storage)));
        mFilePath.setText(name);
    }

    /**
     * the name show to user
     * @param file
     * @return file itemName
     */
    private String getWrappedFileName(File file) {
        // ParentFile is excluded because File equality is by path, so a back row standing in a
        // volume root would otherwise match that root and take its label.
        if (!(file instanceof ParentFile) && mRootFiles.contains(file)) {//if file is sdcard root file , we need to return not android's itemName
            return mRootFiles.indexOf(file) == 0 ? getString(R.string.internal_storage)
                    : getString(R.string.external_storage);
        }
        return file.getName();
    }

    private void initFileExplorerContent() {
        try {
            StorageManager storageManager = (StorageManager) getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
            // The save-as screen offers only the primary volume; other screens list every volume
            // path whose free space is not zero.
            if (this instanceof AttachmentSaveAsFileExplorerActivity ) {
                Method getPrimaryVolumeMethod = storageManager.getClass().getMethod("getPrimaryVolume");
                Object volumeInfo = getPrimaryVolumeMethod.invoke(storageManager);
                Method getPathMethod = volumeInfo.getClass().getMethod("getPath");
                String volumePath = (String)getPathMethod.invoke(volumeInfo);
                File rootDir = new File(volumePath);
                mRootFiles.add(rootDir);
                mRootPaths.add(rootDir.getAbsolutePath());
            }else {
                Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
                String[] volumePaths = (String[])getVolumePathsMethod.invoke(storageManager);
                for (String path : volumePaths) {
                    if(new File(path).getFreeSpace()!=0) {
                        mRootPaths.add(path);
                        mRootFiles.add(new File(path));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mRootFiles.add(Environment.getExternalStorageDirectory());
        }

        // mFiles and mRootFiles refer to one object here, and that is what marks the top level.
        mFiles = mRootFiles;
        mFileExplorer = getFileExplorerContentView();
        if (mFiles == null) {
            ToastUtil.showShortToast(this, R.string.prompt_sdcard_unavailable);
            finish();
            return;
        }

        mFileExplorerAdapter = new FileExplorerAdapter();
        mFileExplorer.setAdapter(mFileExplorerAdapter);

        mFileExplorer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // A back row goes up instead of opening, since its path is the current folder
                // itself.
                if (mFiles.get(position) instanceof FileExplorerActivity.ParentFile) {
                    back();
                } else {
                    File itemAtPosition = (File) parent.getItemAtPosition(position);
                    // Tapping a volume root records its path for the path label.
                    if(mRootFiles.contains(itemAtPosition)) {
                        rootPath = itemAtPosition.getAbsolutePath();
                    }
                    if (itemAtPosition.isDirectory()) {//folder
                        List<File> subfileList = findSubfiles(itemAtPosition);
                        if (subfileList == null) {//folder cannot be listed
                            ToastUtil.showShortToast(FileExplorerActivity.this, R.string.tip_folder_failed_view);
                        } else {
                            // Keeps the first visible row and its top offset so back() can return
                            // the list to the same scroll place.
                            ListViewPosition viewPosition = new ListViewPosition();
                            viewPosition.offset = mFileExplorer.getChildAt(0).getTop();
                            viewPosition.position = mFileExplorer.getFirstVisiblePosition();
                            mHistoryPositionList.add(viewPosition);
                            // findSubfiles returns a new list that can grow, so showBack adds its
                            // back row without touching mRootFiles.
                            mFiles = subfileList;
                            mParentFile = itemAtPosition;
                            showBack();
                            mFileExplorerAdapter.notifyDataSetChanged();
                            refreshFilePathView();
                        }
                    } else if (itemAtPosition.isFile()) {//file , do special event specify by sub Class
                        onFileClick(itemAtPosition);
                    }
                }
            }
        });

        initBottomMenuView();
    }

    private class ListViewPosition {
        int offset;
        int position;
    }

    /**
     * Reads mFiles on every call, so the code swaps mFiles and then calls notifyDataSetChanged to
     * change the screen.
     */
    private class FileExplorerAdapter extends BaseAdapter {

        private ViewHolder viewHolder;

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_file, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.itemName = (TextView) convertView.findViewById(R.id.file_item_name);
                viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.file_item_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            File file = mFiles.get(position);

            String name = getWrappedFileName(file);
            if (getString(R.string.file_explorer_back_to_last).equals(name)) {//返回上一级，name颜色与文件夹名不同
                viewHolder.itemName.setTextColor(getResources().getColor(R.color.wiz_blue));
            } else {
                viewHolder.itemName.setTextColor(ResourceUtils.getColor(getApplicationContext(), R.attr.colorWizPrimaryText));
            }
            viewHolder.itemName.setText(name);
            viewHolder.itemIcon.setBackgroundResource(getIconByFile(file));
            return convertView;
        }

    }

    /**
     * Target for a subclass write inside the shown folder, or null on the root list, where there
     * is no folder.
     */
    protected File getDestFile(String fileName) {
        if(mFiles == mRootFiles ) {
            return null;
        }
        return new File(mParentFile, fileName);
    }

    /**
     * Null when listFiles returns null, as for a path that is not a folder or cannot be read.
     * Names compare with String.compareTo, so case counts: b.txt, Docs (folder) and A.png sort to
     * A.png, Docs, b.txt, then come out as Docs, A.png, b.txt.
     */
    private List<File> findSubfiles(File parentFile) {
        File[] listFiles = parentFile.listFiles();
        if (listFiles == null) {
            return null;
        }
        // The list backed by the array is sorted in place; the results go into new lists that can
        // grow.
        List<File> files = Arrays.asList(listFiles);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        List<File> copyFileList = new ArrayList<File>();
        List<File> folderFileList = new ArrayList<File>();
        for (File file : files) {
            if (file.isDirectory()) {//文件夹排在前面
                folderFileList.add(file);
            } else {
                copyFileList.add(file);
            }
        }
        folderFileList.addAll(copyFileList);
        return folderFileList;//folders first, then files, each ordered by name
    }


    /**
     * Row for going up: it keeps the current folder's path, shows the back label and lists the
     * parent folder. It reads the label through the activity.
     */
    private class ParentFile extends File {

        private static final long serialVersionUID = 1L;

        public ParentFile(File file) {
            super(file.getAbsolutePath());
        }

        @Override
        public String getName() {
            return getString(R.string.file_explorer_back_to_last);
        }

        @Override
        public File[] listFiles() {
            return getParentFile().listFiles();
        }
    }

    /**
     * Puts the back row at index 0; callers do not call this on mRootFiles, which would add the
     * row to the root list.
     */
    private void showBack() {
        File sparentFile = new ParentFile(mParentFile);
        mFiles.add(0, sparentFile);
    }

    /**
     * Goes up one level: from a volume root back to the root list, otherwise to a fresh listing of
     * the parent folder, or to the root list when that folder cannot be listed. A saved scroll
     * position is restored only if one exists.
     */
    private void back() {
        if (mRootFiles.contains(mParentFile)) {//current folder is a storage root, go back to the root list
            mFiles = mRootFiles;
        } else {
            File parentFile = mParentFile.getParentFile();
            List<File> subfiles = findSubfiles(parentFile);
            if (subfiles == null) {//parent cannot be listed, go back to the root list
                mFiles = mRootFiles;
            } else {
                mParentFile = parentFile;
                mFiles = subfiles;
            }
        }

        // Only folder listings get a back row; the root list stays as built.
        if(mFiles != mRootFiles) {
            showBack();
        }
        mFileExplorerAdapter.notifyDataSetChanged();
        refreshFilePathView();
        // Each pop undoes the most recent push made by tapping a folder.
        if(!WizMisc.isEmptyArray(mHistoryPositionList)) {
            ListViewPosition viewPosition = mHistoryPositionList.remove(mHistoryPositionList.size()-1);
            mFileExplorer.setSelectionFromTop(viewPosition.position, viewPosition.offset);
        }
    }

    /**
     * ParentFile is tested first because its path is a folder and would otherwise get the plain
     * folder icon; any type without its own case gets the generic file icon.
     */
    private int getIconByFile(File file) {
        if(file instanceof ParentFile) {
            return R.drawable.icon_folder_back;
        }
        if (file.isDirectory()) {
            return R.drawable.icon_folder;
        } else {
            FileUtil.FileType type = FileUtil.getFileTypeByFile(file);
            switch (type) {
                case AUDIO:
                    return  R.drawable.icon_audio;
                case EXCEL:
                    return  R.drawable.icon_excel;
                case IMAGE:
                    return R.drawable.icon_image;
                case PDF:
                    return  R.drawable.icon_pdf;
                case PPT:
                    return R.drawable.icon_ppt;
                case TXT:
                    return  R.drawable.icon_txt;
                case VIDEO:
                    return R.drawable.icon_video;
                case WEB_PAGE:
                    return R.drawable.icon_web_page;
                case WORD:
                    return R.drawable.icon_word;

                default:
                    return R.drawable.icon_file;
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to act on a tapped file.
     */
    protected void onFileClick(File file) {
    }

    /**
     * Called by init in this order: content view, title, path view and list view, then the bottom
     * menu after the list is wired.
     */
    protected abstract void setActivityContentView();

    protected abstract void initActionBarTitle(ActionBar actionBar);

    protected abstract void initBottomMenuView();

    protected abstract TextView getFilePathView();

    protected abstract ListView getFileExplorerContentView();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back at the top level closes the screen; deeper it goes up one level, and the key is
        // consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFiles == mRootFiles) {
                finish();
            } else {
                back();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

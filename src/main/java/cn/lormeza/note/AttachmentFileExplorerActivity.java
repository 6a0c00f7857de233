/*
 * Abstract picker base that ties FileExplorerActivity to the attachment layout, returning its path
 * label, file list and bottom button bar. Subclasses add the title, the click handling, and decide
 * whether the button bar is shown.
 */
package cn.lormeza.note;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public abstract class AttachmentFileExplorerActivity extends
        FileExplorerActivity {
    public AttachmentFileExplorerActivity() {
        super();
    }
    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_attachment_explorer);
    }
    @Override
    protected TextView getFilePathView() {
        return (TextView) findViewById(R.id.attachment_file_explorer_path);
    }
    @Override
    protected ListView getFileExplorerContentView() {
        return (ListView) findViewById(R.id.attachment_file_explorer_content);
    }
    protected View getBottomMenus() {
        return findViewById(R.id.attachment_file_explorer_buttons);
    }
}

package cn.lormeza.note.ui;

import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;

class EditBottomMarkdown extends EditBase {

    public EditBottomMarkdown(EditViewInterface editInterference) {
        super(editInterference);
    }

    @Override
    public void onViewClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()){
            case R.id.markdownBold:
                insertText("**");
                break;
            case R.id.markdownList:
                insertText("- ");
                break;
            case R.id.markdownQuote:
                insertText(">");
                break;
            case R.id.markdownTitle:
                insertText("#");
                break;
            case R.id.markdownTodo:
                exeJsMethod("WizEditor.todo.setTodo();");
                break;
        }
    }

    private void insertText(String text) {
        // Newlines become <br/> and the text is placed inside single quotes in the script, so the
        // text must contain no single quote.
        String jsScript = "WizEditor.insertHtml('" + text.replaceAll("\n", "<br/>") + "')";
        exeJsMethod(jsScript);
    }
}

/*
 * Controls the editor's bottom bar. Constructing it also constructs the markdown, view, normal,
 * marker and outline bottom bars and the image and recording parts, and each of them registers
 * itself as a document listener. It then shows the one bar that matches the current mode, and
 * makes that choice again on initialization and whenever the edit type changes.
 */
package cn.lormeza.note.ui;

import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;

import java.util.Objects;

public class EditBottom extends EditBase {

    public EditBottom(EditViewInterface editInterference) {
        super(editInterference);
        // These parts are not stored; their EditBase constructors register them with the host,
        // which is how they receive clicks and callbacks.
        new EditBottomMarkdown(editInterference);
        new EditBottomView(editInterference);
        new EditBottomNormal(editInterference);
        new EditBottomMarker(editInterference);
        new EditBottomOutline(editInterference);
        new EditImage(editInterference);
        new EditRecord(editInterference);
        // Chooses a bar right away, without waiting for a callback.
        updateBottomViews();
    }


    @Override
    public void onEditTypeChange() {
        updateBottomViews();
    }

    @Override
    public void onInitial() {
        updateBottomViews();
    }

    public void updateBottomViews(){
        // Modes are checked in priority order: view, marker, markdown, outline document type, then
        // normal editing. Each branch hides the other four of the five bars and sets the one to
        // show, so exactly one is visible afterwards. For example, an outline document in view
        // mode gets the view bar container, because isView is tested first.
        View toShowView;
        if(isView()){
            findViewById(R.id.editBottomNormalFontBar).setVisibility(View.GONE);
            findViewById(R.id.editBottomMarkdownFontBar).setVisibility(View.GONE);
            findViewById(R.id.editBottomOutline).setVisibility(View.GONE);
            findViewById(R.id.note_editBottomSvgFontBar).setVisibility(View.GONE);
            toShowView = findViewById(R.id.view_note_bottom_bar_container);
        }else if(isMarker()){
            findViewById(R.id.editBottomNormalFontBar).setVisibility(View.GONE);
            findViewById(R.id.editBottomMarkdownFontBar).setVisibility(View.GONE);
            findViewById(R.id.view_note_bottom_bar_container).setVisibility(View.GONE);
            findViewById(R.id.editBottomOutline).setVisibility(View.GONE);
            toShowView = findViewById(R.id.note_editBottomSvgFontBar);
        }else if(isMarkdown()){
            findViewById(R.id.editBottomNormalFontBar).setVisibility(View.GONE);
            findViewById(R.id.note_editBottomSvgFontBar).setVisibility(View.GONE);
            findViewById(R.id.view_note_bottom_bar_container).setVisibility(View.GONE);
            findViewById(R.id.editBottomOutline).setVisibility(View.GONE);
            toShowView = findViewById(R.id.editBottomMarkdownFontBar);
        }else if(Objects.equals(getDocument().type, "outline")) {
            findViewById(R.id.editBottomNormalFontBar).setVisibility(View.GONE);
            findViewById(R.id.note_editBottomSvgFontBar).setVisibility(View.GONE);
            findViewById(R.id.view_note_bottom_bar_container).setVisibility(View.GONE);
            findViewById(R.id.editBottomMarkdownFontBar).setVisibility(View.GONE);
            toShowView = findViewById(R.id.editBottomOutline);
        }else {
            findViewById(R.id.editBottomMarkdownFontBar).setVisibility(View.GONE);
            findViewById(R.id.note_editBottomSvgFontBar).setVisibility(View.GONE);
            findViewById(R.id.view_note_bottom_bar_container).setVisibility(View.GONE);
            findViewById(R.id.editBottomOutline).setVisibility(View.GONE);
            toShowView = findViewById(R.id.editBottomNormalFontBar);
        }
        toShowView.setVisibility(View.VISIBLE);
    }
}

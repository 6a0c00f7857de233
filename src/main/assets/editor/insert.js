// Older editor: inserts HTML (text with <br/> line breaks) at the caret, or at the end of the body.
function insertText(html) {
    var sel = window.getSelection();
    if (sel && sel.rangeCount && document.body.contains(sel.getRangeAt(0).startContainer)) {
        document.execCommand('insertHTML', false, html);
    } else {
        document.body.insertAdjacentHTML('beforeend', html);
    }
    if (window.WizNote) window.WizNote.setDocumentModified();
}

// Older editor: inserts an image (a path under index_files) at the caret.
function insertImage(src) {
    insertText('<img src="' + src + '">');
}

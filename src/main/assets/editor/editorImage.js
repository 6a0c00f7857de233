// Older editor: a tap on an image in the page tells the app its file name (index_files/...).
document.addEventListener('click', function (e) {
    var t = e.target;
    if (t && t.tagName === 'IMG' && document.body.isContentEditable && window.WizNote) {
        window.WizNote.onEditorClickImage(t.getAttribute('src'));
    }
}, true);

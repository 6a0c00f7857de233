// Older editor for pages that can't be edited in place (no contentEditable): a tap on a block asks
// the app for its text (onEditorClickText) or its image (onEditorClickImage); the app's answer
// comes back through zWizEditorUpdateHtml / zWizEditorUpdateImg. Uses jquery.min.js, loaded before.
var zWizEditorCurrent = null;

$(document).on('click', function (e) {
    var target = $(e.target).closest('img, p, div, li, h1, h2, h3, h4, h5, h6, pre, blockquote, td');
    if (!target.length || target.is('body')) return;
    zWizEditorReset();
    zWizEditorCurrent = target.addClass('wiz-editor-current');
    if (target.is('img')) {
        window.WizNote.onEditorClickImage(target.attr('src'));
    } else {
        window.WizNote.onEditorClickText(target.text());
    }
});

function zWizEditorUpdateHtml(html) {
    if (zWizEditorCurrent) zWizEditorCurrent.html(html);
    zWizEditorReset();
}

/** An empty src removes the image. */
function zWizEditorUpdateImg(img) {
    if (zWizEditorCurrent) {
        if (img.src) zWizEditorCurrent.attr('src', img.src); else zWizEditorCurrent.remove();
    }
    zWizEditorReset();
}

function zWizEditorReset() {
    $('.wiz-editor-current').removeClass('wiz-editor-current').filter('[class=""]').removeAttr('class');
    zWizEditorCurrent = null;
}

// Older editor: loads the current editor (wiz/wizEditor.js) and adds what the older init chain
// calls on it (.link.on(): a tapped link is not followed while editing). The written scripts carry
// the editor's script id, so saving drops them.
document.write('<script id="wiz_inject_edit_js" src="file:///android_asset/wiz/wizEditor.js"></script>'
    + '<script id="wiz_inject_edit_js">WizEditor.link = {on: function () {'
    + 'document.addEventListener("click", function (e) { var a = e.target.closest && e.target.closest("a");'
    + ' if (a && document.body.isContentEditable) e.preventDefault(); }, true); return WizEditor; }};</script>');

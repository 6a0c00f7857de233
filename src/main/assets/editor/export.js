// Older editor: a script error is reported to the app's log.
window.addEventListener('error', function (e) {
    if (window.WizNote) window.WizNote.onJsException(String(e.message) + ' ' + e.filename + ':' + e.lineno);
});

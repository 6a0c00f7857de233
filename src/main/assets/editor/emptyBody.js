// Older editors: a note with no text gets an empty line to put the caret in, and the page's
// height, so a tap anywhere starts typing.
(function () {
    var body = document.body;
    body.style.minHeight = (window.innerHeight || 400) + 'px';
    if (body.isContentEditable && !body.textContent.trim()) {
        body.innerHTML = '<div><br></div>';
        body.focus();
    }
})();

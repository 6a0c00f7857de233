// Older viewer: what it asks of the page's tags.
// getBodyChildrenTagName(skipIds), before editing on older systems: the names of the body's
// elements (',' between them) and the body's html, both without the elements whose id is in skipIds
// (';' between them: what the viewer injected), to WizNote.onReceiveTagsNameAndBody.
// checkBodyAndImage(), before sharing to another app: the body's text and whether it holds a
// picture, to WizNote.onCheckBodyAndImage.
function getBodyChildrenTagName(skipIds) {
    var skip = skipIds.split(';'), body = document.body.cloneNode(true), names = [];
    var all = body.getElementsByTagName('*');
    for (var i = all.length - 1; i >= 0; i--) {
        if (all[i].id && skip.indexOf(all[i].id) >= 0) all[i].parentNode.removeChild(all[i]);
    }
    for (var j = 0; j < all.length; j++) {
        var name = all[j].tagName.toLowerCase();
        if (names.indexOf(name) < 0) names.push(name);
    }
    window.WizNote.onReceiveTagsNameAndBody(names.join(','), body.innerHTML);
}

function checkBodyAndImage() {
    window.WizNote.onCheckBodyAndImage(document.body.innerText, document.body.getElementsByTagName('img').length > 0);
}

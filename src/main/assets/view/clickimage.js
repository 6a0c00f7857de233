// Older viewer: a tap on a picture of the note opens it in the image browser, with the note's other
// pictures (WizNote.onClickImg(src, every picture's src with '*' between them)). To-do boxes and
// the avatar of who ticked one are not pictures of the note.
(function () {
    function isPicture(img) {
        return !/(^|\s)wiz-todo-/.test(img.className);
    }

    document.addEventListener('click', function (e) {
        var img = e.target;
        if (!img || img.tagName !== 'IMG' || !isPicture(img)) return;
        var all = document.body.getElementsByTagName('img'), srcs = [];
        for (var i = 0; i < all.length; i++) if (isPicture(all[i])) srcs.push(all[i].src);
        window.WizNote.onClickImg(img.src, srcs.join('*'));
    });
})();
